// Stand-in for the maker's tools library (not served by any registry): the frame a listener error
// concerns. This stand-in reports read errors only, which concern no frame, so none is ever passed.
package com.galnemex.tools.websocket;

public class Frame {
}
