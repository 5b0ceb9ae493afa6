package i;

import androidx.appcompat.app.AppCompatActivity;

/** Stand-in for a shrunk name of AndroidX's AppCompatActivity. */
public class b_2 extends AppCompatActivity {
}
