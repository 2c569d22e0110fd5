// Stand-in for NewbieGuide's OnGuideChangedListener (renamed): told when a guide is shown and removed.
package listener;

import com.app.hubert.guide.core.b_2;

public interface GuideListener {

    void onShowed(b_2 controller);

    void onRemoved(b_2 controller);
}
