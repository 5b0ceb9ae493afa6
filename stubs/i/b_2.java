// Stand-in for a shrunk name of AndroidX's AppCompatActivity.
package i;

import androidx.appcompat.app.AppCompatActivity;

public class b_2 extends AppCompatActivity {
}
