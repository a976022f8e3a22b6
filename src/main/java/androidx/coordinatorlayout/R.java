package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static final int keylines = 0x7f0401ff;
        public static final int statusBarBackground = 0x7f040335;
        public static final int coordinatorLayoutStyle = 0x7f040103;
        public static final int layout_anchor = 0x7f040209;
        public static final int layout_anchorGravity = 0x7f04020a;
        public static final int layout_behavior = 0x7f04020b;
        public static final int layout_dodgeInsetEdges = 0x7f040238;
        public static final int layout_insetEdge = 0x7f040241;
        public static final int layout_keyline = 0x7f040242;

        private attr() {}
    }

    public static final class id {
        public static final int bottom = 0x7f09005c;
        public static final int none = 0x7f090141;
        public static final int right = 0x7f09015f;
        public static final int start = 0x7f090192;
        public static final int top = 0x7f0901c4;
        public static final int left = 0x7f0900f9;
        public static final int end = 0x7f0900a5;

        private id() {}
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 0x7f100406;

        private style() {}
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = { androidx.coordinatorlayout.R.attr.keylines, androidx.coordinatorlayout.R.attr.statusBarBackground };

        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int[] CoordinatorLayout_Layout = { android.R.attr.layout_gravity, androidx.coordinatorlayout.R.attr.layout_anchor, androidx.coordinatorlayout.R.attr.layout_anchorGravity, androidx.coordinatorlayout.R.attr.layout_behavior, androidx.coordinatorlayout.R.attr.layout_dodgeInsetEdges, androidx.coordinatorlayout.R.attr.layout_insetEdge, androidx.coordinatorlayout.R.attr.layout_keyline };

        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        private styleable() {}
    }
}
