/*
 * Hosts an AccountAuthenticator for account requests: onCreate builds it with this service as its
 * Context, and onBind returns its binder, so binding depends on onCreate having run first.
 */
package com.drabetec.bukiphone.services.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.common.base.core.account.AccountAuthenticator;

public class AuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        // create it here with context
        authenticator= new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
