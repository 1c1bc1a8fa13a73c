/**
 * Receives the user's choice from FatalErrorScreen; true means stored data should be deleted.
 */
public interface FatalErrorCleaner {

  public void fatalErrorCleanup(boolean deleteData);

}
