/*
 * Holds six display strings, one per text view of a device_row item, in the order DeviceAdapter
 * binds them.
 */
package device;

public final class DeviceRow {
    public final String name;
    public final String status;
    public final String port;
    public final String code;
    public final String note;
    public final String mode;

    public DeviceRow(String name, String status, String port, String code, String note, String mode) {
        this.name = name;
        this.status = status;
        this.port = port;
        this.code = code;
        this.note = note;
        this.mode = mode;
    }
}
