// Stand-in for NewbieGuide's Controller: removes the guide overlay it belongs to.
package com.app.hubert.guide.core;

public interface Controller {

    void remove();
}
