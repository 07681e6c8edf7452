/*
 * Turns user XML into User objects. A user element starts a new User whose id comes from its id
 * attribute, child elements set its other fields on close, and a users element creates a list that
 * each closed user is appended to. A single-user response leaves the result in user with users
 * null; a list response fills users and leaves user pointing at the last entry.
 */
package mc.android.impl;

import java.util.ArrayList;

import mc.android.accounts.AccountType;
import mc.android.users.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UserHandler extends XMLHandler {

    public User user;
    public ArrayList<User> users;

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        if (qName != null) {
            switch (qName) {
                case "users":
                    users = new ArrayList<User>();
                    break;
                case "user":
                    user = new User();
                    // The id is an attribute, not a child element; getValue returns null when the
                    // attribute is absent.
                    user.id = atts.getValue("id");
                    break;
                default:
                    textInProgress = "";    // reset
                    break;
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Field elements must be nested inside a user element so user is already set when they
        // close.
        switch (qName) {
            case "username":
                user.username = textInProgress;
                break;
            case "accountid":
                user.accountid = textInProgress;
                break;
            case "displayName":
                user.displayName = textInProgress;
                break;
            case "firstName":
                user.firstName = textInProgress;
                break;
            case "lastName":
                user.lastName = textInProgress;
                break;
            case "email":
                user.email = textInProgress;
                break;
            case "accountType":
                user.accountType = AccountType.fromString(textInProgress);
                break;
            case "about":
                user.about = textInProgress;
                break;
            case "avatarUrl":
                user.avatarUrl = textInProgress;
                break;
            case "accessToken":
                user.accessToken = textInProgress;
                break;
            case "admin":
                // Boolean.parseBoolean never throws: only "true" in any letter case gives true, so
                // "yes", "1" or "" all give false.
                user.admin = Boolean.parseBoolean(textInProgress);
                break;
            case "user":
                // Each closed user is a distinct object because every opening user element creates
                // a new one.
                if (users != null) users.add(user);
                break;
            default:
                break;
        }
    }
}
