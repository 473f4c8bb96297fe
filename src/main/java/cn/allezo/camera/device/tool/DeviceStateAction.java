/*
 * Relays device state values, such as changes found by AVAPIs's polling thread, to one static
 * listener; a new listener replaces the last.
 */
package cn.allezo.camera.device.tool;

public class DeviceStateAction {
    private static DeviceStateListener mListener = null;

    public static void SetDeviceStateActionListener(DeviceStateListener listener) {
        mListener = listener;
    }

    public static void ActionDeviceStateCallback(int state) {
        // With no listener set, the state is dropped.
        if (mListener != null) {
            mListener.OnDeviceStateCallback(state);
        }
    }

    public interface DeviceStateListener {
        void OnDeviceStateCallback(int state);
    }
}
