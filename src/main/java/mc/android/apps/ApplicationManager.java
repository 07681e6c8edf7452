/*
 * Declares asynchronous listing of applications, creation of one by name and deletion of one by
 * key. Each reports its result through callback and its failure through onError.
 */
package mc.android.apps;

import java.util.Collection;

import mc.android.Consumer;

public interface ApplicationManager {

	public void getApplications(Consumer<Collection<Application>> callback, Consumer<Throwable> onError);

	public void createApplication(String name, Consumer<Application> callback, Consumer<Throwable> onError);
	
	public void deleteApplication(String appKey, Consumer<Integer> callback, Consumer<Throwable> onError);

}
