/*
 * Application subclass that holds one CommonHappyService reference and a connection flag for the
 * whole process, so any activity can reuse a service bound earlier instead of binding again; the
 * setters and getters do no checks.
 */
package com.soltalio.dorritec.common;

import android.app.Application;

import com.soltalio.dorritec.common.service.CommonHappyService;

public abstract class CommonDorriTec extends Application {

    private CommonHappyService service;
    private boolean connectionEstablished;

    public void setService(CommonHappyService service) {
        this.service = service;
    }

    public CommonHappyService getRemoteService() {
        return service;
    }

    public boolean isConnectionEstablished() {
        return connectionEstablished;
    }

    public void setConnectionEstablished(boolean connectionEstablished) {
        this.connectionEstablished = connectionEstablished;
    }
}
