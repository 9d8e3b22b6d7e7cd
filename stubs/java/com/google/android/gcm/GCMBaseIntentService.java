/*
 * Stand-in for the push client library's GCMBaseIntentService, which is not served from a
 * registry. An IntentService that reads the push service's intents and hands them to the
 * subclass: a registration (the id is stored first) or an unregistration, a message, or an
 * error, where a recoverable one is offered to onRecoverableError and retried when it agrees.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    static final String INTENT_FROM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    public void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (INTENT_FROM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        } else if (INTENT_FROM_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, old);
            } else if (error == null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error) && onRecoverableError(context, error)) {
                GCMRegistrar.register(context, senderIds);
            } else {
                onError(context, error);
            }
        }
    }
}
