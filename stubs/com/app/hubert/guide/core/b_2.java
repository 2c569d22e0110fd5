// Stand-in for NewbieGuide's Controller under its minified name: the same overlay handle.
package com.app.hubert.guide.core;

public interface b_2 extends Controller {
}
