/*
 * Holds one content slot, a header, a footer and a toolbar layout. It keeps a serializable
 * ToolbarModel that every state change updates before updateToolbar redraws from it. Screens and
 * headless progress fragments call its public methods, which swap the content fragment and record
 * what is shown in currentResourceInfo and the header and footer bundles. When this user can
 * present in a meeting, they also pass the shown item to the meeting model. Meeting events arrive
 * through the listener methods and are moved onto the UI thread before they touch fragments. The
 * model, the current resource, the header and the footer survive a recreate through the saved
 * state.
 */
package mm.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;

import java.util.ArrayList;

import mc.android.Consumer;
import mc.android.ResourceUri;
import mc.android.accounts.Account;
import mc.android.accounts.PurchaseInfo;
import mc.android.assets.Asset;
import mc.android.cache.Page;
import mc.android.canvas.PageAction;
import mc.android.canvas.PathMode;
import mc.android.cloud.Item;
import mc.android.cloud.ItemList;
import mc.android.devices.PlatformType;
import mc.android.meetings.Attendee;
import mc.android.meetings.MeetingSession;
import mc.android.services.SessionService;
import mc.android.util.Util;
import mm.android.R;
import mm.android.billing.IabHelper;
import mm.android.billing.IabResult;
import mm.android.dialogs.AlertDialogFragment;
import mm.android.dialogs.ProgressDialogFragment;
import mm.android.fragments.FloatingPanelFragment;
import mm.android.fragments.content.ContentFooterFragment;
import mm.android.fragments.content.ContentHeaderFragment;
import mm.android.fragments.files.CachedVideoFragment;
import mm.android.fragments.files.DownloadFileProgressFragment;
import mm.android.fragments.files.FilesPanelFragment;
import mm.android.fragments.files.ImportFileProgressFragment;
import mm.android.fragments.files.ShareAsPdfProgressFragment;
import mm.android.fragments.meetings.AttendeesPanelFragment;
import mm.android.fragments.meetings.GetMeetingPageProgressFragment;
import mm.android.fragments.meetings.GetMeetingVideoProgressFragment;
import mm.android.fragments.meetings.GetMeetingWidgetProgressFragment;
import mm.android.fragments.meetings.LeaveMeetingProgressFragment;
import mm.android.fragments.meetings.MeetingPagerFragment;
import mm.android.fragments.meetings.MeetingVideoFragment;
import mm.android.fragments.meetings.MeetingsPanelFragment;
import mm.android.fragments.meetings.RemoveAttendeeProgressFragment;
import mm.android.fragments.menu.MenuItem;
import mm.android.fragments.menu.MenuPanelFragment;
import mm.android.fragments.pager.CanvasContainerFragment;
import mm.android.fragments.pager.DocumentPagerFragment;
import mm.android.fragments.pager.PageChooserFragment;
import mm.android.fragments.settings.LaunchPurchaseProgressFragment;
import mm.android.fragments.settings.SettingsPanelFragment;
import mm.android.fragments.signin.SignoutProgressFragment;
import mm.android.fragments.toolbar.ToolbarLayoutFragment;
import mm.android.fragments.toolbar.ToolbarPhoneLayoutFragment;
import mm.android.fragments.toolbar.ToolbarTabletLayoutFragment;
import mm.android.fragments.widgets.WidgetViewFragment;
import mm.android.fragments.widgets.WidgetsPanelFragment;
import mm.android.model.ToolbarButtonState;
import mm.android.model.ToolbarModel;

/**
 * The one activity: a content header, the content (a document, a video, a widget or the
 * meeting's shared page), a content footer, and over them the toolbars with their floating
 * panels. It hears the meeting session's events and routes the screens' requests.
 */
public class MainActivity extends BaseActivity implements MeetingSession.Listener {

    /**
     * These ids are what confirmed switches on to decide what OK does.
     */
    public static final int DIALOG_SIGNOUT = 917;
    public static final int DIALOG_REMOVE_ATTENDEE = 919;

    /**
     * Request codes for startActivityForResult. The purchase code belongs to the billing helper,
     * which claims its own results first in onActivityResult.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PURCHASE = 2;

    /** The product sold in the app: a pass of 30 premium days. */
    private static final String PASS_SKU = "pass_30_days";
    /**
     * The day count sent with each consumed purchase.
     */
    private static final int PASS_DAYS = 30;

    /**
     * showContent always adds the content fragment under this tag, so getContent finds it whatever
     * its class.
     */
    private static final String CONTENT_TAG = "content";
    private static final String STATE_TOOLBAR_MODEL = "toolbarModel";
    private static final String STATE_RESOURCE_INFO = "currentResourceInfo";
    private static final String STATE_HEADER = "header";
    private static final String STATE_FOOTER = "footer";

    /**
     * Saved in onSaveInstanceState and given back to the restored toolbar layout, which draws from
     * the same model.
     */
    private ToolbarModel toolbarModel;
    private ToolbarLayoutFragment toolbarLayout;
    /**
     * Non-null only while a progress dialog is shown; showProgress and hideProgress pair through
     * it.
     */
    private ProgressDialogFragment progressDialog;
    private IabHelper iabHelper;

    /** The arguments of what this user shows: the page, video or widget a meeting would share. */
    private Bundle currentResourceInfo;
    /** What the header and footer show, whatever put it there: a recreate shows it again. */
    private Bundle shownInHeader;
    private Bundle shownInFooter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState != null) {
            toolbarModel = (ToolbarModel) savedInstanceState.getSerializable(STATE_TOOLBAR_MODEL);
            currentResourceInfo = savedInstanceState.getBundle(STATE_RESOURCE_INFO);
            // The saved state brings the toolbar layout back with the toolbars it inflated; the
            // layout keeps the model in a field only, so it is given again.
            toolbarLayout = (ToolbarLayoutFragment) fm.findFragmentById(R.id.toolbar_layout);
            toolbarLayout.setToolbarModel(toolbarModel);
        } else {
            // A fresh start builds the header and footer with empty arguments and a toolbar layout
            // for the current orientation.
            toolbarModel = new ToolbarModel();
            toolbarLayout = newToolbarLayout();
            fm.beginTransaction()
                    .add(R.id.content_header, ContentHeaderFragment.newInstance(new Bundle()))
                    .add(R.id.content_footer, ContentFooterFragment.newInstance(new Bundle()))
                    .add(R.id.toolbar_layout, toolbarLayout)
                    .commit();
        }

        // The billing helper lives as long as the activity and is disposed in onDestroy.
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
            }
        });
    }

    /** A toolbar layout for this device and its current orientation. */
    private ToolbarLayoutFragment newToolbarLayout() {
        // The orientation goes into the layout's arguments, where onRestoreInstanceState later
        // compares it with the current one.
        int orientation = getResources().getConfiguration().orientation;
        return isTablet() ? ToolbarTabletLayoutFragment.newInstance(orientation, toolbarModel)
                : ToolbarPhoneLayoutFragment.newInstance(orientation, toolbarModel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Turned since the state was saved: the restored layout has inflated the toolbars of the
        // old orientation, which go before a layout for the new one, with its own, takes its place.
        if (toolbarLayout.getArguments().getInt("orientation") != getResources().getConfiguration().orientation) {
            toolbarLayout.removeFragments();
            toolbarLayout = newToolbarLayout();
            // replace, not add, so only one layout stays in the container.
            getSupportFragmentManager().beginTransaction().replace(R.id.toolbar_layout, toolbarLayout).commit();
        }
        // The restored header and footer show again what they showed.
        updateHeaderAndFooter(savedInstanceState.getBundle(STATE_HEADER), savedInstanceState.getBundle(STATE_FOOTER));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The header and footer bundles are saved apart from currentResourceInfo because they can
        // differ. For a widget, for instance, the header holds only the title while
        // currentResourceInfo holds the full arguments.
        outState.putSerializable(STATE_TOOLBAR_MODEL, toolbarModel);
        outState.putBundle(STATE_RESOURCE_INFO, currentResourceInfo);
        outState.putBundle(STATE_HEADER, shownInHeader);
        outState.putBundle(STATE_FOOTER, shownInFooter);
    }

    @Override
    protected void onDestroy() {
        iabHelper.dispose();
        super.onDestroy();
    }

    @Override
    protected void onSessionConnected(SessionService session) {
        // Runs each time the service binds. The model is first reset for the sign-in state; a
        // meeting still active in the service then gets this activity as its listener, and the
        // toolbar is drawn once after both changes.
        super.onSessionConnected(session);
        toolbarModel.sessionChanged(session.isAuthenticated());
        if (session.isMeetingActive()) {
            MeetingSession ms = session.getMeetingSession();
            ms.setListener(this);
            toolbarModel.meetingStarted(ms.isOrganizer(), ms.canPresent());
        }
        updateToolbar();
    }

    // ---- the parts of the screen

    private ContentHeaderFragment getHeader() {
        return (ContentHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.content_header);
    }

    private ContentFooterFragment getFooter() {
        return (ContentFooterFragment) getSupportFragmentManager().findFragmentById(R.id.content_footer);
    }

    private Fragment getContent() {
        return getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
    }

    /**
     * These lookups return null when the content is absent or of another class.
     */
    private DocumentPagerFragment getDocumentPager() {
        Fragment f = getContent();
        return f instanceof DocumentPagerFragment ? (DocumentPagerFragment) f : null;
    }

    private CanvasContainerFragment getCanvasContainer() {
        Fragment f = getContent();
        return f instanceof CanvasContainerFragment ? (CanvasContainerFragment) f : null;
    }

    private WidgetViewFragment getWidget() {
        Fragment f = getContent();
        return f instanceof WidgetViewFragment ? (WidgetViewFragment) f : null;
    }

    /**
     * Null unless the attendees panel is the one open, so meeting events refresh it only while it
     * shows.
     */
    private AttendeesPanelFragment getAttendeesPanel() {
        FloatingPanelFragment p = isPanelOpen() ? toolbarLayout.getPanelFragment() : null;
        return p instanceof AttendeesPanelFragment ? (AttendeesPanelFragment) p : null;
    }

    private void updateToolbar() {
        // Skipped while the layout has no view, for instance before it is created; the model still
        // holds the change.
        if (toolbarLayout.getView() != null) {
            toolbarLayout.update();
        }
    }

    private void updateVoiceConferencingToolbar() {
        ContentFooterFragment footer = getFooter();
        if (footer != null && footer.getView() != null) {
            footer.updateVoiceConferencingToolbar();
        }
    }

    /**
     * The bundles are recorded even when the fragments have no view yet, so a save in between
     * still keeps them.
     */
    private void updateHeaderAndFooter(Bundle headerArgs, Bundle footerArgs) {
        shownInHeader = headerArgs;
        shownInFooter = footerArgs;
        ContentHeaderFragment header = getHeader();
        if (header != null && header.getView() != null) {
            header.updateFields(headerArgs);
        }
        ContentFooterFragment footer = getFooter();
        if (footer != null && footer.getView() != null) {
            footer.updateFields(footerArgs);
        }
    }

    private static Bundle titleOnly(String title) {
        Bundle b = new Bundle();
        b.putString("title", title);
        return b;
    }

    private void showContent(Fragment f) {
        // Replaces the whole content slot under CONTENT_TAG. commitAllowingStateLoss lets this run
        // from asynchronous callbacks after the state is saved, at the cost that the change is
        // lost if the activity is then recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, f, CONTENT_TAG)
                .commitAllowingStateLoss();
    }

    /** Takes away what the content shows and what the toolbars offered for it. */
    private void clearContent() {
        // The content fragment is removed, not replaced, so the slot is left empty.
        Fragment f = getContent();
        if (f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
        }
        currentResourceInfo = null;
        updateHeaderAndFooter(null, null);
        toolbarModel.contentCleared();
        updateToolbar();
    }

    /**
     * Headless fragments are added with no container, tagged by their class's simple name.
     */
    private void addHeadless(Fragment f) {
        getSupportFragmentManager().beginTransaction().add(f, f.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Presenting means a meeting is active and this user may present. Shown pages, strokes and
     * widgets are then sent to the meeting.
     */
    private boolean isPresenting() {
        return getSession() != null && getSession().isMeetingActive()
                && getSession().getMeetingSession().canPresent();
    }

    // ---- panels, dialogs and the keyboard

    public boolean isPanelOpen() {
        return toolbarLayout.isPanelOpen();
    }

    /**
     * Passes no follow-up action; togglePanel passes one to open the next panel once the close has
     * finished.
     */
    private void closePanels() {
        toolbarLayout.closePanels(null);
    }

    /** Opens the panel, after closing the one open; the button of the open panel just closes it. */
    private void togglePanel(final FloatingPanelFragment panel, final boolean main) {
        // Example: pressing the files button while the files panel is open closes it and stops.
        // Pressing it while the meetings panel is open closes that panel, and then the callback
        // opens files.
        FloatingPanelFragment open = isPanelOpen() ? toolbarLayout.getPanelFragment() : null;
        final boolean same = open != null && open.getClass() == panel.getClass();
        toolbarLayout.closePanels(new Runnable() {
            @Override
            public void run() {
                if (same) {
                    return;
                }
                if (main) {
                    toolbarLayout.showMainPanel(panel);
                } else {
                    toolbarLayout.showSecondaryPanel(panel);
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside the open panel closes it and goes no further.
        if (isPanelOpen() && toolbarLayout.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        // Back first pops the panel's inner stack, then closes the panel, and goes to the default
        // handling only when no panel is open.
        if (isPanelOpen()) {
            FloatingPanelFragment panel = toolbarLayout.getPanelFragment();
            if (panel != null && panel.canPopStack()) {
                panel.popStack();
            } else {
                closePanels();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts to the UI thread, so callbacks running on any thread may call it.
     */
    public void showSimpleAlertDialog(final int titleId, final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .add(AlertDialogFragment.newInstance(0, titleId, messageId), "alert")
                        .commitAllowingStateLoss();
            }
        });
    }

    public void showConfirmDialog(int titleId, int messageId, int dialogId, Bundle args) {
        // The args bundle travels inside the dialog's arguments, so it survives the dialog being
        // recreated and comes back to confirmed on OK.
        getSupportFragmentManager().beginTransaction()
                .add(ConfirmDialogFragment.newInstance(titleId, messageId, dialogId, args), "confirm")
                .commitAllowingStateLoss();
    }

    /** The user said OK to the confirm dialog of this id. */
    private void confirmed(int dialogId, Bundle args) {
        // Any other id does nothing.
        switch (dialogId) {
            case DIALOG_SIGNOUT:
                addHeadless(SignoutProgressFragment.newInstance());
                break;
            case DIALOG_REMOVE_ATTENDEE:
                // The attendee to remove comes from the args passed to showConfirmDialog.
                addHeadless(RemoveAttendeeProgressFragment.newInstance(args));
                break;
        }
    }

    /** An OK/Cancel dialog; OK goes back to the activity with the dialog's id and arguments. */
    public static class ConfirmDialogFragment extends DialogFragment {

        public static ConfirmDialogFragment newInstance(int titleId, int messageId, int dialogId, Bundle args) {
            ConfirmDialogFragment f = new ConfirmDialogFragment();
            // The caller's args are nested under args and the three ids under fixed keys, which
            // onCreateDialog reads back.
            Bundle b = new Bundle();
            b.putInt("titleid", titleId);
            b.putInt("messageid", messageId);
            b.putInt("dialogid", dialogId);
            b.putBundle("args", args);
            f.setArguments(b);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Bundle b = getArguments();
            return new AlertDialog.Builder(getActivity())
                    .setTitle(b.getInt("titleid"))
                    .setMessage(b.getInt("messageid"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity is read at click time, not captured, so a dialog
                            // restored after a recreate reaches the new activity; any other host
                            // ignores the click.
                            Activity act = getActivity();
                            if (act instanceof MainActivity) {
                                ((MainActivity) act).confirmed(b.getInt("dialogid"), b.getBundle("args"));
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
    }

    /** Shows the progress dialog, unless one is showing already. */
    public void showProgress(int messageId) {
        // A second call while a dialog shows keeps the first one and its message.
        if (progressDialog == null) {
            progressDialog = ProgressDialogFragment.newInstance(messageId, false);
            getSupportFragmentManager().beginTransaction().add(progressDialog, "progress")
                    .commitAllowingStateLoss();
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            getSupportFragmentManager().beginTransaction().remove(progressDialog)
                    .commitAllowingStateLoss();
            progressDialog = null;
        }
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // With nothing focused, the decor view's token is used so the keyboard can still be
        // hidden.
        IBinder token = (focus != null ? focus : getWindow().getDecorView()).getWindowToken();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    // ---- toolbars and menu

    /** The current page's asset and page, for the panels that act on them. */
    private Bundle getPageArguments() {
        // Empty when nothing is shown; either string is null when the shown content's arguments
        // lack it.
        Bundle args = new Bundle();
        if (currentResourceInfo != null) {
            args.putString("assetid", currentResourceInfo.getString("assetid"));
            args.putString("pageid", currentResourceInfo.getString("pageid"));
        }
        return args;
    }

    public void toolbarButtonClicked(int buttonId) {
        // Both are looked up once per click and are null unless that kind of content is shown. The
        // arrow, palette, undo and clear buttons then do nothing.
        CanvasContainerFragment canvas = getCanvasContainer();
        DocumentPagerFragment pager = getDocumentPager();
        switch (buttonId) {
            case R.id.button_meetings:
                togglePanel(MeetingsPanelFragment.newInstance(), true);
                break;
            case R.id.button_files:
                togglePanel(FilesPanelFragment.newInstance(), true);
                break;
            case R.id.button_settings:
                togglePanel(SettingsPanelFragment.newInstance(), true);
                break;
            case R.id.button_run:
                togglePanel(WidgetsPanelFragment.newInstance(), true);
                break;
            case R.id.button_people:
                togglePanel(AttendeesPanelFragment.newInstance(), false);
                break;
            case R.id.button_pages:
                togglePanel(PageChooserFragment.newInstance(getPageArguments()), false);
                break;
            case R.id.button_file_menu:
                togglePanel(MenuPanelFragment.newInstance(getPageArguments()), false);
                break;
            case R.id.button_leave:
                closePanels();
                addHeadless(LeaveMeetingProgressFragment.newInstance());
                break;
            case R.id.button_add_document:
                closePanels();
                createSketchbook();
                break;
            case R.id.button_invite:
                closePanels();
                sendInvitation();
                break;
            case R.id.button_left_arrow:
                if (pager != null) {
                    pager.prevPage();
                }
                break;
            case R.id.button_right_arrow:
                if (pager != null) {
                    pager.nextPage();
                }
                break;
            case R.id.button_palette:
                if (canvas != null) {
                    canvas.showPaletteAtCenter();
                }
                break;
            case R.id.button_pen:
                // The model toggles first, and the canvas mode is then read from the button's new
                // state, so a second press sets NONE.
                toolbarModel.penClicked();
                getSession().getCanvasInfo().setMode(
                        toolbarModel.get(R.id.button_pen).getState() == ToolbarButtonState.ACTIVE ? PathMode.PEN : PathMode.NONE);
                break;
            case R.id.button_eraser:
                toolbarModel.eraserClicked();
                getSession().getCanvasInfo().setMode(
                        toolbarModel.get(R.id.button_eraser).getState() == ToolbarButtonState.ACTIVE ? PathMode.ERASER : PathMode.NONE);
                break;
            case R.id.button_undo:
                if (canvas != null) {
                    canvas.undo();
                }
                break;
            case R.id.button_clear:
                if (canvas != null) {
                    canvas.clear();
                }
                break;
        }
        // Every button, handled or not, redraws the toolbar from the model.
        updateToolbar();
    }

    public void menuClicked(MenuItem item) {
        closePanels();
        switch (item.id) {
            case R.string.share_as_pdf:
                Bundle args = new Bundle();
                // Reads the assetid of the shown document and passes it on to the headless PDF
                // export.
                args.putString("assetid", currentResourceInfo.getString("assetid"));
                addHeadless(ShareAsPdfProgressFragment.newInstance(args));
                break;
            case R.string.menu_import_image:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                startActivityForResult(pick, REQUEST_PICK_IMAGE);
                break;
            case R.string.menu_create_sketchbook:
                createSketchbook();
                break;
            case R.string.menu_send_invitation:
                sendInvitation();
                break;
            case R.string.menu_contact_support:
                // Opens a mail chooser addressed to the support address held in resources.
                Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
                mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_subject));
                startActivity(Intent.createChooser(mail, getString(R.string.share_via)));
                break;
        }
    }

    /** Invites someone to this user's room; a guest, who has no room, is asked to sign in. */
    private void sendInvitation() {
        // A guest is sent to the settings panel instead, which toggles it the way its own button
        // does.
        if (!getSession().isAuthenticated()) {
            togglePanel(SettingsPanelFragment.newInstance(), true);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitation_subject));
        // The invitation text is filled in with the signed-in user's username.
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitation_message, getSession().getUserInfo().username));
        startActivity(Intent.createChooser(send, getString(R.string.share_via)));
    }

    /** A new sketchbook of blank pages the size of this screen, opened at once. */
    private void createSketchbook() {
        createSketchbook(new Consumer<Asset>() {
            @Override
            public void accept(Asset asset) {
                openDocument(asset.id);
            }
        });
    }

    private void createSketchbook(Consumer<Asset> success) {
        // The pages are sized to this screen's width and height in pixels. A failure shows a
        // generic alert. The event below is sent as soon as the request is made, not on success.
        getSession().getAssetCache().createSketchbook(getString(R.string.sketchbook_title),
                getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels,
                success, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) {
                        showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
                    }
                });
        sendEvent("Documents", "Create");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper looks first and consumes the results of its own request; anything
        // else falls through.
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            importImage(data.getData());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Puts the image on the first blank page of the open sketchbook, or of a new one. */
    private void importImage(final Uri image) {
        final Consumer<Throwable> failure = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
            }
        };
        final Consumer<Asset> insert = new Consumer<Asset>() {
            @Override
            public void accept(final Asset asset) {
                getSession().getAssetCache().insertImage(asset, image, new Consumer<Page>() {
                    @Override
                    public void accept(Page page) {
                        DocumentPagerFragment pager = getDocumentPager();
                        // If the image went into the document already shown, the pager jumps to
                        // the new page; otherwise that document is opened.
                        if (pager != null && currentResourceInfo != null
                                && asset.id.equals(currentResourceInfo.getString("assetid"))) {
                            pager.gotoPage(page.pageno);
                        } else {
                            openDocument(asset.id);
                        }
                    }
                }, failure);
            }
        };
        // Example: with a sketchbook open, its asset is fetched and the image is added to it. With
        // a PDF or nothing open, a new sketchbook is made first and insert receives it.
        if (currentResourceInfo != null && currentResourceInfo.getBoolean("sketchbook")) {
            getSession().getAssetCache().getAsset(currentResourceInfo.getString("assetid"), insert, failure);
        } else {
            createSketchbook(insert);
        }
    }

    // ---- sign-in and purchase

    /** Who is signed in changed: the toolbars follow, and the last user's document goes. */
    public void sessionChanged() {
        // Clearing the content drops the previous user's document and the toolbar state that went
        // with it.
        toolbarModel.sessionChanged(getSession().isAuthenticated());
        clearContent();
    }

    public void purchaseClicked() {
        sendEvent("Purchase", "Click");
        addHeadless(LaunchPurchaseProgressFragment.newInstance());
    }

    /** Buys the 30-day pass; the server extends the account by what was paid. */
    public void launchPurchaseFlow() {
        // The current user id, or the guest id when signed out, is passed with the purchase
        // request.
        iabHelper.launchPurchaseFlow(this, PASS_SKU, REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, String receipt) {
                if (result.isFailure()) {
                    showSimpleAlertDialog(R.string.purchase_failed_title, R.string.purchase_failed_message);
                    return;
                }
                // A successful purchase is reported to the server with its receipt and day count.
                // The returned account is saved so that isPremium reflects it, and a shown
                // document is reloaded.
                PurchaseInfo info = new PurchaseInfo();
                info.platformType = PlatformType.ANDROID;
                info.numberOfDays = PASS_DAYS;
                info.receipt = receipt;
                getSession().getAccountManager().consumePurchase(info, new Consumer<Account>() {
                    @Override
                    public void accept(Account account) {
                        getSession().saveAccountInfo(account);
                        sendEvent("Purchase", "Complete");
                        DocumentPagerFragment pager = getDocumentPager();
                        if (pager != null) {
                            pager.reload();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ex) {
                        showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
                    }
                });
            }
        }, getSession().getUserId_2());
    }

    // ---- documents

    public void openDocument(final String assetid) {
        closePanels();
        getSession().getAssetCache().getAsset(assetid, new Consumer<Asset>() {
            @Override
            public void accept(Asset asset) {
                // An asset that is not fully cached starts a headless download instead; a null
                // cached flag counts as not cached.
                if (!Boolean.TRUE.equals(asset.cached)) {
                    // Downloads the pages, then opens the document again.
                    addHeadless(DownloadFileProgressFragment.newInstance(assetid));
                    return;
                }
                Bundle args = new Bundle();
                args.putString("assetid", asset.id);
                args.putString("title", asset.title);
                args.putString("contentType", asset.contentType);
                // Videos get the cached-video player and any other type gets the page pager; the
                // footer is cleared.
                showContent(asset.isVideo() ? CachedVideoFragment.newInstance(args) : DocumentPagerFragment.newInstance(args));
                updateHeaderAndFooter(args, null);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
            }
        });
    }

    private boolean isShown(Bundle args) {
        // Compares only assetids; null args, or nothing shown, never match.
        return currentResourceInfo != null && args != null && args.getString("assetid") != null
                && args.getString("assetid").equals(currentResourceInfo.getString("assetid"));
    }

    public void assetDeleted(Bundle args) {
        if (isShown(args)) {
            clearContent();
        }
    }

    public void assetEvicted(Bundle args) {
        // An evicted asset is handled like a deleted one: if it is shown, the content goes.
        if (isShown(args)) {
            clearContent();
        }
    }

    public void pageChanged(Bundle args) {
        // Each page turn replaces the current resource, moves the toolbar model and shows the same
        // args in header and footer. It also records the page number in the cache and, when
        // presenting, sends the page to the meeting.
        currentResourceInfo = args;
        toolbarModel.pageChanged(args);
        updateToolbar();
        updateHeaderAndFooter(args, args);
        // A restored pager can tell of its page before this activity's session is connected.
        if (getSession() != null) {
            getSession().getAssetCache().updateCurrentPage(args.getString("assetid"), args.getInt("pageno"));
        }
        if (isPresenting()) {
            getSession().getMeetingModel().displayResource(args);
        }
    }

    public void pageSelected(int pageno) {
        closePanels();
        DocumentPagerFragment pager = getDocumentPager();
        if (pager != null) {
            pager.gotoPage(pageno);
        }
    }

    /** A page was drawn with its strokes: a presenter's attendees can then fetch it. */
    public void pageRendered(Page page, ArrayList<PageAction> log) {
        if (isPresenting()) {
            getSession().getMeetingModel().uploadPage(page, log);
        }
    }

    public void undoClearChanged(int pageno, boolean canUndo, boolean canClear) {
        toolbarModel.undoClearChanged(canUndo, canClear);
        updateToolbar();
    }

    /** A stroke, undo or clear made here; in a meeting the presenter's goes to everyone. */
    public void actionPerformed(PageAction action) {
        // Strokes made while not presenting stay local. When presenting, the action is added to
        // the meeting model and then sent to the session, and only a failure is reported.
        if (isPresenting()) {
            getSession().getMeetingModel().addPageAction(action);
            getSession().getMeetingSession().performAction(action, new Consumer<Integer>() {
                @Override
                public void accept(Integer status) {
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable ex) {
                    showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
                }
            });
        }
    }

    public void activatePen() {
        toolbarModel.activatePen();
        getSession().getCanvasInfo().setMode(PathMode.PEN);
        updateToolbar();
    }

    public void videoLoaded(Bundle args) {
        currentResourceInfo = args;
        toolbarModel.videoLoaded();
        updateToolbar();
        updateHeaderAndFooter(args, null);
        if (isPresenting()) {
            getSession().getMeetingModel().displayResource(args);
        }
    }

    // ---- cloud drives

    public void importCloudItem(String providerId, Item item) {
        // The item travels in the arguments as a Serializable for the headless import fragment.
        Bundle args = new Bundle();
        args.putString("providerId", providerId);
        args.putSerializable("item", item);
        closePanels();
        addHeadless(ImportFileProgressFragment.newInstance(args));
    }

    public void showCloudProviders() {
        // Dropped unless the files panel is the one open.
        FloatingPanelFragment panel = isPanelOpen() ? toolbarLayout.getPanelFragment() : null;
        if (panel instanceof FilesPanelFragment) {
            ((FilesPanelFragment) panel).showCloudProviders();
        }
    }

    public void showCloudProviderItems(Bundle requestArgs, ItemList items) {
        FloatingPanelFragment panel = isPanelOpen() ? toolbarLayout.getPanelFragment() : null;
        if (panel instanceof FilesPanelFragment) {
            ((FilesPanelFragment) panel).showCloudProviderItems(requestArgs, items);
        }
    }

    // ---- widgets

    public void launchWidget(String assetid) {
        closePanels();
        getSession().getAssetCache().getAsset(assetid, new Consumer<Asset>() {
            @Override
            public void accept(Asset asset) {
                displayWidget(asset, true);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable ex) {
                showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
            }
        });
    }

    public void displayWidget(Asset asset, boolean presenter) {
        Bundle args = new Bundle();
        args.putString("assetid", asset.id);
        // presenter marks a widget this user launched. A widget shown from a meeting passes false,
        // and meetingEnded reads that to treat it as the meeting's.
        args.putBoolean("presenter", presenter);
        args.putString("contentType", asset.contentType);
        args.putString("title", asset.title);
        showContent(WidgetViewFragment.newInstance(args));
        toolbarModel.widgetLoaded();
        updateToolbar();
        // currentResourceInfo is not set here; widgetLoaded sets it.
        updateHeaderAndFooter(titleOnly(asset.title), null);
    }

    /** The presenter's widget is up: in a meeting, everyone is shown it. */
    public void widgetLoaded(Bundle args) {
        currentResourceInfo = args;
        toolbarModel.widgetLoaded();
        updateToolbar();
        updateHeaderAndFooter(titleOnly(args.getString("title")), null);
        if (isPresenting()) {
            getSession().getMeetingModel().displayResource(args);
        }
    }

    // ---- meetings

    public void meetingStarted() {
        MeetingSession ms = getSession().getMeetingSession();
        toolbarModel.meetingStarted(ms.isOrganizer(), ms.canPresent());
        closePanels();
        updateToolbar();
        updateVoiceConferencingToolbar();
        WidgetViewFragment widget = getWidget();
        if (widget != null) {
            widget.meetingConnected();
        }
        // What this user already shows becomes the meeting's starting state, but only when they
        // may present.
        if (currentResourceInfo != null && ms.canPresent()) {
            getSession().getMeetingModel().initMeetingState(currentResourceInfo);
        }
        // One who joins after the presenter showed something is sent to it, as on a resume.
        if (!ms.isPresenter() && !Util.isEmpty(ms.getMeeting().currentUri)) {
            // The uri goes through the same path as a live display event.
            onDisplayResource(ms.getMeeting().currentUri);
        }
    }

    /** The meeting is over here; what only the meeting showed goes with it. */
    public void meetingEnded(boolean clearContent) {
        Fragment content = getContent();
        // Content counts as the meeting's when it is a meeting page, a meeting video, or a widget
        // this user did not launch. Such content is cleared even when clearContent is false.
        boolean meetingContent = content instanceof MeetingPagerFragment || content instanceof MeetingVideoFragment
                || (content instanceof WidgetViewFragment && !content.getArguments().getBoolean("presenter"));
        // The model is told first; clearContent below also resets it for the cleared content.
        toolbarModel.meetingEnded(getSession().isAuthenticated());
        closePanels();
        if (clearContent || meetingContent) {
            clearContent();
        }
        updateToolbar();
        updateVoiceConferencingToolbar();
        WidgetViewFragment widget = getWidget();
        if (widget != null) {
            widget.meetingDisconnected();
        }
    }

    public void meetingUpdated() {
        AttendeesPanelFragment panel = getAttendeesPanel();
        if (panel != null) {
            panel.reloadData();
        }
    }

    public void attendeeUpdated(String attid) {
        AttendeesPanelFragment panel = getAttendeesPanel();
        if (panel != null) {
            panel.attendeeUpdated(attid);
        }
    }

    public void attendeeRemoved() {
        AttendeesPanelFragment panel = getAttendeesPanel();
        if (panel != null) {
            panel.attendeeRemoved();
        }
    }

    public void displayPage(Page page) {
        Bundle args = new Bundle();
        args.putString("pageid", page.pageid);
        args.putInt("pageno", page.pageno);
        args.putString("title", page.title);
        args.putString("assetid", page.assetid);
        Fragment content = getContent();
        // An existing meeting pager is reused and moved to the page; otherwise a new one replaces
        // the content.
        if (content instanceof MeetingPagerFragment) {
            ((MeetingPagerFragment) content).displayPage(args);
        } else {
            showContent(MeetingPagerFragment.newInstance(args));
        }
        toolbarModel.displayMeetingPage();
        updateToolbar();
        updateHeaderAndFooter(titleOnly(page.title), null);
    }

    public void streamVideo(Bundle info) {
        // A cached video gives its size as contentWidth/contentHeight; the player reads width/height.
        if (info.containsKey("contentWidth")) {
            // Example: a bundle with contentWidth 640 and contentHeight 360 also gets width 640
            // and height 360. A bundle without contentWidth passes on unchanged.
            info.putInt("width", info.getInt("contentWidth"));
            info.putInt("height", info.getInt("contentHeight"));
        }
        showContent(MeetingVideoFragment.newInstance(info));
        toolbarModel.videoLoaded();
        updateToolbar();
        updateHeaderAndFooter(titleOnly(info.getString("title")), null);
    }

    // ---- MeetingSession.Listener: called off the main thread

    @Override
    public void onConnected() {
    }

    @Override
    public void onSuspended() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WidgetViewFragment widget = getWidget();
                if (widget != null) {
                    widget.meetingSuspended();
                }
                updateVoiceConferencingToolbar();
            }
        });
    }

    @Override
    public void onResumed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WidgetViewFragment widget = getWidget();
                if (widget != null) {
                    widget.meetingResumed();
                }
                updateVoiceConferencingToolbar();
            }
        });
    }

    @Override
    public void onLatencyReported(long latency) {
    }

    @Override
    public void onAttendeeJoined(final Attendee attendee) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Joins and leaves reload the attendees panel through meetingUpdated and tell any
                // shown widget which attendee it was.
                meetingUpdated();
                WidgetViewFragment widget = getWidget();
                if (widget != null) {
                    widget.attendeeJoined(attendee);
                }
            }
        });
    }

    @Override
    public void onAttendeeLeft(final Attendee attendee) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                meetingUpdated();
                WidgetViewFragment widget = getWidget();
                if (widget != null) {
                    widget.attendeeLeft(attendee);
                }
            }
        });
    }

    @Override
    public void onAttendeeUpdated(final Attendee attendee) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An update reloads the panel, marks the one attendee, tells the widget, and
                // refreshes the voice toolbar.
                AttendeesPanelFragment panel = getAttendeesPanel();
                if (panel != null) {
                    panel.reloadData();
                    panel.updateAttendee(attendee.id);
                }
                WidgetViewFragment widget = getWidget();
                if (widget != null) {
                    widget.attendeeChanged(attendee);
                }
                updateVoiceConferencingToolbar();
            }
        });
    }

    @Override
    public void onCanShareChanged(final boolean canShare) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The event may come after the meeting ended or before the service is bound; it is
                // then dropped.
                if (getSession() == null || !getSession().isMeetingActive()) {
                    return;
                }
                MeetingSession ms = getSession().getMeetingSession();
                toolbarModel.canShareChanged(ms.getMeeting().currentUri, canShare, ms.isPresenter());
                updateToolbar();
                CanvasContainerFragment canvas = getCanvasContainer();
                if (canvas != null) {
                    canvas.canShareChanged(canShare);
                }
                WidgetViewFragment widget = getWidget();
                if (widget != null) {
                    widget.canShareChanged(canShare);
                }
            }
        });
    }

    @Override
    public void onMeetingEnded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A repeated end event finds no meeting session and stops. Otherwise the listener
                // is detached before the service forgets the session.
                MeetingSession ms = getSession().getMeetingSession();
                if (ms == null) {
                    return;
                }
                ms.setListener(null);
                getSession().setMeetingSession(null);
                // Content is cleared when this user was not the presenter; a presenter keeps what
                // they showed.
                meetingEnded(!ms.isPresenter());
            }
        });
    }

    @Override
    public void onMeetingError(Throwable error) {
        // There is no UI-thread hop here because showSimpleAlertDialog posts itself.
        showSimpleAlertDialog(R.string.operation_error_title, R.string.operation_error_message);
    }

    @Override
    public void onPageUpdated(final Page page) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null when no meeting model exists, as after the meeting ended.
                if (getSession().getMeetingModel() != null) {
                    getSession().getMeetingModel().putPage(page);
                }
            }
        });
    }

    /** The presenter shows something new: fetch it and show it here. */
    @Override
    public void onDisplayResource(final String uri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scheme picks which headless fetcher runs. For an unparseable uri or any
                // other scheme during an active meeting, the session's resourceDisplayed is called
                // at once and nothing is fetched.
                ResourceUri resource = ResourceUri.parse(uri);
                Bundle args = new Bundle();
                args.putString("uri", uri);
                String scheme = resource != null ? resource.getScheme() : "";
                if ("page".equalsIgnoreCase(scheme)) {
                    addHeadless(GetMeetingPageProgressFragment.newInstance(args));
                } else if ("video".equalsIgnoreCase(scheme)) {
                    addHeadless(GetMeetingVideoProgressFragment.newInstance(args));
                } else if ("widget".equalsIgnoreCase(scheme)) {
                    addHeadless(GetMeetingWidgetProgressFragment.newInstance(args));
                } else if (getSession().isMeetingActive()) {
                    getSession().getMeetingSession().resourceDisplayed();
                }
            }
        });
    }

    @Override
    public void onPerformAction(final PageAction action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remote actions are recorded in the meeting model, and drawn only if a canvas is
                // showing.
                if (getSession().getMeetingModel() != null) {
                    getSession().getMeetingModel().addPageAction(action);
                }
                CanvasContainerFragment canvas = getCanvasContainer();
                if (canvas != null) {
                    canvas.performAction(action);
                }
            }
        });
    }

    @Override
    public void onWidgetMessage(final String widgetId, final JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Messages go to whichever widget is shown, along with the widget id they carry.
                WidgetViewFragment widget = getWidget();
                if (widget != null) {
                    widget.messageReceived(widgetId, data);
                }
            }
        });
    }

    @Override
    public void onConferenceConnected() {
        // All three conference events only refresh the voice toolbar in the footer, on the UI
        // thread.
        onConferenceChanged();
    }

    @Override
    public void onConferenceDisconnected() {
        onConferenceChanged();
    }

    @Override
    public void onErrorInConference(String message) {
        onConferenceChanged();
    }

    private void onConferenceChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateVoiceConferencingToolbar();
            }
        });
    }
}
