public interface LoginListener
{
    // A null username and password mean the user chose to exit.
    public void login(String username, String password, 
		      boolean reset_all);
}
