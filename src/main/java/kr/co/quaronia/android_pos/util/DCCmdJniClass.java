// PLACEHOLDER (lead): replaced by a helper branch.
package kr.co.quaronia.android_pos.util;
public class DCCmdJniClass {
    public byte[] USbSrialMakeComData(byte[] d, int n) { return d; }
    public byte[] USbSrialMakeIpcCommonData(byte[] d, int n) { return d; }
    public void USbSrialConstruct() { }
}
