/*
 * Asynchronous contract for user and invitation operations. No method returns a value: each one
 * passes its outcome to a callback, either a result to onSuccess or a Throwable to onError. A
 * caller therefore has to continue its work inside those consumers.
 */
package mc.android.users;

import java.util.Collection;

import mc.android.Consumer;

public interface UserDirectory {

    void getUser(String userId, Consumer<User> onSuccess, Consumer<Throwable> onError);

    void updateUser(User user, Consumer<User> onSuccess, Consumer<Throwable> onError);

    void deleteUser(String userId, Consumer<Integer> onSuccess, Consumer<Throwable> onError);

    void sendInvitation(Invitation invitation, Consumer<Invitation> onSuccess, Consumer<Throwable> onError);

    void recoverPassword(String email, Consumer<Integer> onSuccess, Consumer<Throwable> onError);

    void getInvitation(String invitationId, Consumer<Invitation> onSuccess, Consumer<Throwable> onError);

    void getUsers(Consumer<Collection<User>> onSuccess, Consumer<Throwable> onError);

}
