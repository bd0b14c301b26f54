// Stand-in for the Facebook SDK (not served here): login. logInWithReadPermissions plays the login
// screen: it posts the screen's result to the activity's own onActivityResult, which hands it to the
// CallbackManager, which routes it here to the registered FacebookCallback. The user cancels unless
// a test hook (setNextLoginSuccess / setNextLoginError) has set what the next login ends in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;

import java.lang.reflect.Method;
import java.util.Collection;

import org.json.JSONObject;

public final class LoginManager {

    /** The request code the login screen answers with (fits Android's 16-bit request codes). */
    public static final int LOGIN_REQUEST_CODE = 0xFACE;

    private static final String EXTRA_TOKEN = "com.facebook.login.token";
    private static final String EXTRA_ERROR = "com.facebook.login.error";

    private static final LoginManager INSTANCE = new LoginManager();

    private static Intent nextResult;

    private AccessToken currentToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Test hook: the next login succeeds with this token; the me-request answers with me (an error when null). */
    public static synchronized void setNextLoginSuccess(String token, JSONObject me) {
        GraphRequest.setUser(token, me);
        nextResult = new Intent().putExtra(EXTRA_TOKEN, token);
    }

    /** Test hook: the next login ends in onError(new FacebookException(message)). */
    public static synchronized void setNextLoginError(String message) {
        nextResult = new Intent().putExtra(EXTRA_ERROR, message);
    }

    private static synchronized Intent takeNextResult() {
        Intent result = nextResult;
        nextResult = null;
        return result;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManager.Impl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManager.Impl) callbackManager).register(LOGIN_REQUEST_CODE,
                (resultCode, data) -> onLoginResult(resultCode, data, callback));
    }

    public void logOut() {
        currentToken = null;
    }

    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        if (activity == null) {
            throw new FacebookException("Cannot log in without an activity");
        }
        System.out.println("[Facebook stand-in] login screen, read permissions " + permissions);
        final Intent result = takeNextResult();
        final int resultCode = result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                        int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, result);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) return;
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
        } else if (data.hasExtra(EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
        } else {
            currentToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN));
            callback.onSuccess(new LoginResult(currentToken));
        }
    }
}
