// PLACEHOLDER (lead): replaced by a helper branch.
package device;
public class DeviceRow {
    public DeviceRow(String a, String b, String c, String d, String e, String f) { }
}
