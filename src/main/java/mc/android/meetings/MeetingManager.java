/*
 * Entry point for meeting operations: starting or joining yields a MeetingSession, while the
 * others fetch, create, delete or list Meeting records. Every method takes a success consumer and
 * a failure consumer in place of a return value or thrown exception.
 */
package mc.android.meetings;

import mc.android.Consumer;
import mc.android.ItemCollection;

public interface MeetingManager {
    void startMeeting(MeetingInfo meeting,
                      Consumer<MeetingSession> success,
                      Consumer<Throwable> failure);
    void joinMeeting(String meetingId, JoinInfo joinInfo,
                     Consumer<MeetingSession> success,
                     Consumer<Throwable> failure);

    void getMeeting(String meetingId,
                    Consumer<Meeting> success,
                    Consumer<Throwable> failure);

    void createMeeting(MeetingInfo info,
                       Consumer<Meeting> success,
                       Consumer<Throwable> failure);

    void deleteMeeting(String meetingId,
                       Consumer<Integer> success,
                       Consumer<Throwable> failure);

    void getMeetings(MeetingRequest request,
                     Consumer<ItemCollection<Meeting>> success,
                     Consumer<Throwable> failure);
}
