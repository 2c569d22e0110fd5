// Stand-in for NewbieGuide's OnGuideChangedListener (renamed): told when a guide is shown and removed.
package app.guidelistener;

import com.app.hubert.guide.core.Controller;

public interface GuideListener {

    void onShowed(Controller controller);

    void onRemoved(Controller controller);
}
