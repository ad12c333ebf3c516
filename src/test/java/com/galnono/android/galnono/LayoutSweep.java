package com.galnono.android.galnono;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.galnono.android.galnono.fvvideoplayer.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutSweep {
    static boolean sys(String c) {
        return c.startsWith("android.") || c.startsWith("java.") || c.startsWith("javax.") || c.startsWith("jdk.")
            || c.startsWith("sun.") || c.startsWith("org.robolectric") || c.startsWith("androidx.")
            || c.startsWith("com.android.") || c.startsWith("org.junit") || c.startsWith("com.google.")
            || c.startsWith("dalvik.") || c.startsWith("libcore.") || c.startsWith("com.galnono.android.galnono.LayoutSweep");
    }

    @Test
    public void sweep() throws Exception {
        Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        System.out.println("DIAG sysloader=" + sys + " drawableLoader=" + android.graphics.drawable.Drawable.class.getClassLoader()
            + " ctxLoader=" + ctx.getClassLoader());
        try { System.out.println("DIAG asld via sys: " + Class.forName("com.android.internal.graphics.drawable.AnimationScaleListDrawable", false, sys).getClassLoader()); } catch (Throwable t) { System.out.println("DIAG " + t); }
        final boolean stubPb = System.getenv("SWEEP_REAL_PB") == null;
        LayoutInflater base = LayoutInflater.from(ctx).cloneInContext(ctx);
        base.setFactory2(new LayoutInflater.Factory2() {
            public android.view.View onCreateView(android.view.View p, String name, Context c, android.util.AttributeSet a) { return onCreateView(name, c, a); }
            public android.view.View onCreateView(String name, Context c, android.util.AttributeSet a) {
                return stubPb && (name.equals("ProgressBar") || name.equals("android.widget.ProgressBar")) ? new android.widget.ProgressBar(c, a, 0, 0) : null;
            }
        });
        int n = 0, bad = 0;
        StringBuilder sb = new StringBuilder();
        for (Field f : R.layout.class.getFields()) {
            n++;
            try {
                base.inflate(f.getInt(null), new FrameLayout(ctx), false);
            } catch (Throwable t) {
                bad++;
                if (System.getenv("SWEEP_TRACE") != null && f.getName().equals(System.getenv("SWEEP_TRACE"))) t.printStackTrace(System.out);
                Throwable r = t;
                while (r.getCause() != null && r.getCause() != r) r = r.getCause();
                String frame = "-";
                for (StackTraceElement e : r.getStackTrace()) if (!sys(e.getClassName())) { frame = e.toString(); break; }
                String top = t == r ? "" : " [top: " + t.getClass().getSimpleName() + ": " + t.getMessage() + "]";
                sb.append("SWEEP ").append(f.getName()).append(" :: ").append(r.getClass().getName()).append(": ")
                  .append(r.getMessage()).append(" @ ").append(frame).append(top).append('\n');
            }
        }
        sb.append("SWEEP TOTAL ").append(n).append(" failed ").append(bad).append('\n');
        System.out.print(sb);
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/sweep/result.txt"), sb.toString());
    }
}
