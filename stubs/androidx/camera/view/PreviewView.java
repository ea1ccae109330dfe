// Stand-in for androidx.camera.view.PreviewView (CameraX's camera preview, served by no registry
// this build reaches): an empty frame that layouts can declare; it shows no camera.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreviewView extends FrameLayout {

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
