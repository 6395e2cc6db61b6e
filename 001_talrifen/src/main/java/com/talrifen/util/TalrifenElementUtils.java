/*
 * Declares native queries over a tree of element nodes identified by long handles: node types,
 * geometry, visibility, scrolling, hit testing, window bitmaps and viewport scale. The Java code
 * here adds overloads that pass default arguments and a lookup from type codes to names. It also
 * adds a depth-first walk that collects accessible nodes by combining getMainNodes, getChildNodes
 * and getNodeType. The type codes are bit sets: the filter values 1, 16 and 4096 also occur as
 * bits inside the type values.
 */
package com.talrifen.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class TalrifenElementUtils {
    private static final String LOG_TAG = new String("TalrifenElementUtils");
    public static final short SGNODETYPE_BASE = 0;
    /**
     * 4097 is 4096 plus 1, so it carries both the container filter bit and the low bit. 12289 and
     * 20481 add 8192 and 16384 on top of 4097, so table controls and cells also have the low bit.
     */
    public static final short SGNODETYPE_CONTROL = 4097;
    public static final short SGNODETYPE_TABLECONTROL = 12289;
    public static final short SGNODETYPE_TABLECELL = 20481;
    public static final short SGNODETYPE_IMAGE = 2;
    public static final short SGNODETYPE_INPUT = 4;
    public static final short SGNODETYPE_TEXT = 8;
    /**
     * 257 is 256 plus 1, so frames also have the low bit and count as accessible nodes.
     */
    public static final short SGNODETYPE_FRAME = 257;
    public static final short SGNODETYPE_CONTAINER = 4096;
    /**
     * 4112 is 4096 plus 16, the container and scrollable filter bits, but its low bit is 0.
     */
    public static final short SGNODETYPE_SCROLLABLECONTAINER = 4112;
    public static final short SGNODETYPE_CANVAS = 32;
    public static final short SGNODETYPE_WRAPPER = 64;
    public static final String SGNODETYPE_BASE_NAME;
    public static final String SGNODETYPE_CONTROL_NAME;
    public static final String SGNODETYPE_TABLECONTROL_NAME;
    public static final String SGNODETYPE_TABLECELL_NAME;
    public static final String SGNODETYPE_IMAGE_NAME;
    public static final String SGNODETYPE_INPUT_NAME;
    public static final String SGNODETYPE_TEXT_NAME;
    public static final String SGNODETYPE_FRAME_NAME;
    public static final String SGNODETYPE_CONTAINER_NAME;
    public static final String SGNODETYPE_SCROLLABLECONTAINER_NAME;
    public static final String SGNODETYPE_CANVAS_NAME;
    public static final String SGNODETYPE_WRAPPER_NAME;
    /**
     * Filter values for getMainNodes, getParentNode and getChildNodes; every call in this class
     * passes 0, the no-filter value.
     */
    public static final short SGNODETYPE_FILTER_NONE = 0;
    public static final short SGNODETYPE_FILTER_CONTROL = 1;
    public static final short SGNODETYPE_FILTER_SCROLLABLE = 16;
    public static final short SGNODETYPE_FILTER_CONTAINER = 4096;

    /**
     * The callers below treat a null result as having no nodes.
     */
    public static native List<Long> getMainNodes(long windowHandle, short filter);

    public static List<Long> getAccessibilityNodes(long handle) {
        List<Long> result = new ArrayList();
        return getAccessibilityNodes(handle, result);
    }

    /**
     * Appends to and returns the list it is given, so one list can gather several windows'
     * results. Each node is added before its descendants, and the walk descends into every node
     * whether or not that node matched. Example: a container of type 4096 fails the test because
     * 4096 & 1 is 0, yet its child of type 4097 passes and is added.
     */
    public static List<Long> getAccessibilityNodes(long handle, List<Long> accessibilityNodes) {
        List<Long> mainNodes = getMainNodes(handle, (short)0);
        // A null list leaves the caller's list unchanged instead of throwing.
        if(mainNodes == null) {
            return accessibilityNodes;
        } else {
            for(int i = 0; i < mainNodes.size(); ++i) {
                Long node = (Long)mainNodes.get(i);
                // the control bit of the node type marks accessible nodes
                if((getNodeType(node.longValue()) & 1) == 1) {
                    accessibilityNodes.add(node);
                }

                getAccessibilityChildNodes(node.longValue(), accessibilityNodes);
            }

            return accessibilityNodes;
        }
    }

    public static List<Long> getAccessibilityChildNodes(long parentHandle) {
        List<Long> result = new ArrayList();
        return getAccessibilityChildNodes(parentHandle, result);
    }

    /**
     * Same walk as getAccessibilityNodes, but it starts at one node's children. The recursion gets
     * as deep as the subtree, so a deep tree needs a matching stack depth.
     */
    public static List<Long> getAccessibilityChildNodes(long parentHandle, List<Long> accessibilityChildNodes) {
        List<Long> children = getChildNodes(parentHandle, (short)0);
        if(children == null) {
            return accessibilityChildNodes;
        } else {
            for(int i = 0; i < children.size(); ++i) {
                Long node = (Long)children.get(i);
                if((getNodeType(node.longValue()) & 1) == 1) {
                    accessibilityChildNodes.add(node);
                }

                getAccessibilityChildNodes(node.longValue(), accessibilityChildNodes);
            }

            return accessibilityChildNodes;
        }
    }

    public static native Point getWindowBitmapSize(long windowHandle);

    public static native Bitmap copyWindowBitmap(long windowHandle, Bitmap bitmap);

    /**
     * Passes node handle 0 to the three-argument native hitTest.
     */
    public static long hitTest(long handle, Point point) {
        return hitTest(handle, 0L, point);
    }

    public static native long hitTest(long windowHandle, long nodeHandle, Point point);

    public static native long hitTestByControl(long windowHandle, long nodeHandle, Point point);

    public static native long getFocusedElementHandle(long windowHandle);

    /**
     * Passes 0 as the flags argument of the native overload.
     */
    public static long hitTestChild(long parentHandle, Point point) {
        return hitTestChild(parentHandle, point, 0);
    }

    public static native long hitTestChild(long parentHandle, Point point, int flags);

    /**
     * Passes false as the flag argument, as getUpdateBoundRect below does too.
     */
    public static Rect getRealBoundRect(long nodeHandle) {
        return getRealBoundRect(nodeHandle, false);
    }

    public static Rect getUpdateBoundRect(long nodeHandle) {
        return getUpdateBoundRect(nodeHandle, false);
    }

    public static native int getAccessibilityStat(long nodeHandle);

    public static native long getParentNode(long nodeHandle, short filter);

    public static native List<Long> getChildNodes(long nodeHandle, short filter);

    public static native short getNodeType(long nodeHandle);

    public static String getNodeTypeName(long nodeHandle) {
        return getNodeTypeName(getNodeType(nodeHandle));
    }

    /**
     * Reverse lookup of the type constants. Any other code returns "Unknown", including single
     * bits such as 1 or 16 that have no type constant of their own.
     */
    public static String getNodeTypeName(short nodeType) {
        switch(nodeType) {
            case 0:
                return SGNODETYPE_BASE_NAME;
            case 2:
                return SGNODETYPE_IMAGE_NAME;
            case 4:
                return SGNODETYPE_INPUT_NAME;
            case 8:
                return SGNODETYPE_TEXT_NAME;
            case 32:
                return SGNODETYPE_CANVAS_NAME;
            case 64:
                return SGNODETYPE_WRAPPER_NAME;
            case 257:
                return SGNODETYPE_FRAME_NAME;
            case 4096:
                return SGNODETYPE_CONTAINER_NAME;
            case 4097:
                return SGNODETYPE_CONTROL_NAME;
            case 4112:
                return SGNODETYPE_SCROLLABLECONTAINER_NAME;
            case 12289:
                return SGNODETYPE_TABLECONTROL_NAME;
            case 20481:
                return SGNODETYPE_TABLECELL_NAME;
            default:
                // A fresh String on each call, so callers must compare names with equals and not
                // ==.
                return new String("Unknown");
        }
    }

    public static native Rect getBoundRect(long nodeHandle);

    public static native Rect getClientRect(long nodeHandle);

    public static native Rect getRect(long nodeHandle);

    public static native Point getClientOffset(long nodeHandle);

    public static native Point getScrollOffset(long nodeHandle);

    public static native Rect getRealBoundRect(long nodeHandle, boolean flag);

    public static native Rect getUpdateBoundRect(long nodeHandle, boolean flag);

    public static native boolean isVisible(long nodeHandle);

    public static native boolean isEnable(long nodeHandle);

    public static native boolean isRealVisible(long nodeHandle);

    public static native int getScale(long nodeHandle);

    public static native boolean canScrollHorizontally(long nodeHandle, int direction, boolean flag);

    public static native boolean canScrollVertically(long nodeHandle, int direction, boolean flag);

    public static native Rect getClippedRectByParent(long nodeHandle);

    public static native long nativeGetWrapperHandleFromControlNode(long nodeHandle);

    public static native boolean getViewportUserScalable(long windowHandle);

    public static native double getViewportInitScale(long windowHandle);

    public static native double getViewportMinimumScale(long windowHandle);

    public static native double getViewportMaximumScale(long windowHandle);

    public static native double getViewportScale(long windowHandle);

    public static native int getCurrentScreenWidth();

    public static native double getCurrentScreenMinimumScale();

    public static native double getCurrentScreenMaximumScale();

    public static native double getNativeWindowScaleX();

    public static native double getNativeWindowScaleY();

    public static native double getScaleX();

    public static native double getScaleY();

    public static native double getTargetScale();

    public static native String getElementId(long nodeHandle);

    static {
        // Each name is built with new String, so it is a separate object from an equal literal and
        // only equals comparisons match it.
        SGNODETYPE_BASE_NAME = new String("Base");
        SGNODETYPE_CONTROL_NAME = new String("Control");
        SGNODETYPE_TABLECONTROL_NAME = new String("TableControl");
        SGNODETYPE_TABLECELL_NAME = new String("TableCell");
        SGNODETYPE_IMAGE_NAME = new String("Image");
        SGNODETYPE_INPUT_NAME = new String("Input");
        SGNODETYPE_TEXT_NAME = new String("Text");
        SGNODETYPE_FRAME_NAME = new String("Frame");
        SGNODETYPE_CONTAINER_NAME = new String("Container");
        SGNODETYPE_SCROLLABLECONTAINER_NAME = new String("ScrollableContainer");
        SGNODETYPE_CANVAS_NAME = new String("Canvas");
        SGNODETYPE_WRAPPER_NAME = new String("Wrapper");
    }
}
