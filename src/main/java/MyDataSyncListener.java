/**
 * Receives the outcome of a synchroniser run, called from its own thread.
 */
public interface MyDataSyncListener {

  /**
   * Callback method that signals that the my dataSynchronisation is
   * completed.
   */
  void myDataSyncComplete();

  /**
   * Callback method that signals that an exception has occurred while
   * synchronising my data.
   *
   * @param e The exception that occurred
   */
  void myDataSyncException(Exception e);
}
