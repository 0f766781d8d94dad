package com.garteren.navigation.segin;

/** This class is a base class for process observers.
 */
public class ProcessObserver {
  private boolean jniCMemOwn = true;
  /**
   * Creating a Java observer also creates its native counterpart, which this wrapper always owns.
   */
  private long jniCPtr = ProcessObserverJNI.newProcessObserver(this);

  public static long getCPtr(ProcessObserver obj) {
    return (obj == null) ? 0 : obj.jniCPtr;
  }

  @Override
  protected void finalize() throws Throwable {
    delete();
    super.finalize();
  }

  /**
   * Calling delete while the observer is still registered would leave the native service holding a
   * freed pointer, so unregister first.
   */
  public synchronized void delete() {
    if (jniCPtr != 0) {
      if (jniCMemOwn) {
        jniCMemOwn = false;
        ProcessObserverJNI.deleteProcessObserver(jniCPtr);
      }
      jniCPtr = 0;
    }
  }

  /** Callback function for sending progress information.
	* @param jobId the job id
	* @param number the number of job finished
	* @param numberMax the max number of jobs
	*/
  public void onProgress(int jobId, int number, int numberMax) {
    // The default does nothing; subclasses override these callbacks to receive events.
    return;
  }

  /** Callback if progress finished.
	* @param errorCode an ErrorCode enum defining the status of the process
	* @param jobId the job id
	*/
  public void onFinished(ErrorCode errorCode, int jobId) {
    return;
  }

  /** the job id for automatic reroute indications */
  public final static int JID_AUTOMATIC_REROUTE = 6;

  /** the job id for asking the user if he wants to reroute */
  public final static int JID_ENQUIRE_REROUTE = 5;

  /** the job id for reroute to route processes */
  public final static int JID_REROUTE_TO_ROUTE = 20;

  /** the job id for reroute to target processes */
  public final static int JID_REROUTE_TO_TARGET = 21;
}
