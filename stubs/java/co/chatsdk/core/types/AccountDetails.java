// Stand-in for the chat SDK (co.chatsdk), which no registry serves: the credentials of a login,
// here a custom token.
package co.chatsdk.core.types;

public class AccountDetails {
    public final String token;

    private AccountDetails(String token) { this.token = token; }

    public static AccountDetails token(String token) { return new AccountDetails(token); }
}
