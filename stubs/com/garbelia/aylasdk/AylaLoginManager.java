// Stand-in for the Ayla SDK's login manager (AylaLoginManager).
package com.garbelia.aylasdk;

import com.android.volley.Response;
import com.garbelia.aylasdk.auth.AylaAuthProvider;
import com.garbelia.aylasdk.auth.AylaAuthorization;
import com.garbelia.aylasdk.auth.CachedAuthProvider;
import com.garbelia.aylasdk.auth.UsernameAuthProvider;
import com.garbelia.aylasdk.error.AuthError;
import com.garbelia.aylasdk.error.ErrorListener;
import com.garbelia.aylasdk.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class AylaLoginManager {
    /**
     * Credentials are checked against accounts that CloudState holds in memory rather than sent to
     * the Ayla user service as the SDK does; a cached authorization passes only while its access
     * token still equals the account's current token.
     */
    public AylaAPIRequest signIn(AylaAuthProvider authProvider, String sessionName,
                                 Response.Listener<AylaAuthorization> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account account;
            if (authProvider instanceof UsernameAuthProvider) {
                UsernameAuthProvider p = (UsernameAuthProvider) authProvider;
                account = CloudState.get().account(p.getUsername());
                if (account == null || !account.password.equals(p.getPassword())) {
                    throw new AuthError("Invalid email or password");
                }
                if (!account.confirmed) throw new AuthError("You have to confirm your account before continuing");
            } else if (authProvider instanceof CachedAuthProvider) {
                AylaAuthorization cached = ((CachedAuthProvider) authProvider).getAuthorization();
                account = CloudState.get().account(cached.getEmail());
                if (account == null || !account.token().equals(cached.getAccessToken())) {
                    throw new AuthError("Your session has expired; please sign in again");
                }
            } else {
                throw new AuthError("Unsupported authentication provider");
            }
            MiteNia.sharedInstance().openSession(sessionName, account.email);
            return new AylaAuthorization(account.email, account.token());
        });
    }

    public AylaAPIRequest signUp(AylaUser user, AylaEmailTemplate emailTemplate,
                                 Response.Listener<AylaUser> successListener, ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState cloud = CloudState.get();
            List<String> errors = new ArrayList<>();
            String email = user.getEmail() == null ? "" : user.getEmail().trim();
            if (!email.contains("@")) {
                errors.add("email"); errors.add("is invalid");
            } else if (cloud.account(email) != null) {
                errors.add("email"); errors.add("has already been taken");
            }
            if (!CloudState.validPassword(user.getPassword())) {
                errors.add("password"); errors.add("must be between 8 and 128 characters");
            }
            if (!errors.isEmpty()) throw CloudState.errors(422, errors.toArray(new String[0]));
            CloudState.Account a = new CloudState.Account();
            a.email = email; a.password = user.getPassword(); a.firstname = user.getFirstname();
            a.lastname = user.getLastname(); a.phone = user.getPhone(); a.phoneCountryCode = user.getPhoneCountryCode();
            a.country = user.getCountry(); a.street = user.getStreet(); a.city = user.getCity();
            a.state = user.getState(); a.zip = user.getZip();
            a.confirmToken = ObjectUtils.generateRandomToken(20);
            cloud.accounts.add(a);
            CloudState.mail(email, emailTemplate == null ? null : emailTemplate.getEmailSubject(),
                    emailTemplate == null ? null : emailTemplate.getEmailTemplateId(), a.confirmToken, "confirmation");
            return a.toUser();
        });
    }

    public AylaAPIRequest confirmSignUp(String token, Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            for (CloudState.Account a : CloudState.get().accounts) {
                if (a.confirmToken != null && a.confirmToken.equals(token)) {
                    a.confirmed = true;
                    a.confirmToken = null;
                    return new AylaAPIRequest.EmptyResponse();
                }
            }
            throw CloudState.errors(422, "confirmation_token", "is invalid");
        });
    }

    public AylaAPIRequest requestPasswordReset(String email, AylaEmailTemplate emailTemplate,
                                               Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                               ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account a = CloudState.get().account(email);
            if (a != null) {
                a.resetToken = ObjectUtils.generateRandomToken(20);
                CloudState.mail(a.email, emailTemplate == null ? null : emailTemplate.getEmailSubject(),
                        emailTemplate == null ? null : emailTemplate.getEmailTemplateId(), a.resetToken, "password-reset");
            }
            return new AylaAPIRequest.EmptyResponse();
        });
    }

    public AylaAPIRequest resetPassword(String newPassword, String token,
                                        Response.Listener<AylaAPIRequest.EmptyResponse> successListener,
                                        ErrorListener errorListener) {
        return CloudState.call(successListener, errorListener, () -> {
            CloudState.Account account = null;
            for (CloudState.Account a : CloudState.get().accounts) {
                if (a.resetToken != null && a.resetToken.equals(token)) account = a;
            }
            List<String> errors = new ArrayList<>();
            if (account == null) { errors.add("reset_password_token"); errors.add("is invalid"); }
            if (!CloudState.validPassword(newPassword)) {
                errors.add("password"); errors.add("must be between 8 and 128 characters");
            }
            if (!errors.isEmpty()) throw CloudState.errors(422, errors.toArray(new String[0]));
            account.password = newPassword;
            account.resetToken = null;
            return new AylaAPIRequest.EmptyResponse();
        });
    }
}
