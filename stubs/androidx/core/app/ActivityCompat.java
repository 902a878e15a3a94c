// Stand-in for androidx.core's ActivityCompat (served only as an AAR that reads its own R). See README.
package androidx.core.app;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
}
