/*
 * Callback pair an activity implements and registers with the service to receive values.
 */
package com.soltalio.dorritec.common.activities;

public interface CallbackActivity {

    void receiveRequested(int group, String value);

    void receive(int service, String value);
}
