package speech;

import m7.p0_2;
import m7.x_2;

public abstract class RecognitionConfigBase extends x_2 implements p0_2 {
}
