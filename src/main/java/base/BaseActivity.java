// PLACEHOLDER (lead): replaced by a helper branch.
package base;
import androidx.appcompat.app.AppCompatActivity;
public class BaseActivity extends AppCompatActivity {
}
