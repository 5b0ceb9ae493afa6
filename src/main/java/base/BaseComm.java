// PLACEHOLDER (lead): replaced by a helper branch.
package base;
public class BaseComm {
}
