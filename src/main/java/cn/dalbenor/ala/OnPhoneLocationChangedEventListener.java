/*
 * Callback to be told that the phone's location has changed.
 */
package cn.dalbenor.ala;

public interface OnPhoneLocationChangedEventListener {
    public void onPhoneLocationChanged();
}
