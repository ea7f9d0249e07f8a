// MRAID for TapForTap banners: each command navigates to a tapfortap://mraid/... URL that
// MRAIDController handles; the controller reports back through the underscored calls.
(function () {
    var state = 'loading';
    var placementType = 'inline';
    var listeners = {};
    var resizeProperties = null;
    var customClose = false;

    function command(name) {
        window.location = 'tapfortap://mraid/' + name;
    }

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args);
        }
    }

    window.mraid = {
        getVersion: function () { return '2.0'; },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return state !== 'loading' && state !== 'hidden'; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (!listener || list[i] === listener) {
                    list.splice(i, 1);
                }
            }
        },
        open: function (url) { command('open/' + url); },
        close: function () { command('close'); },
        expand: function (url) { command(url ? 'expand/WithURL/' + url : 'expand'); },
        setResizeProperties: function (properties) { resizeProperties = properties; },
        resize: function () {
            if (!resizeProperties) {
                fire('error', ['setResizeProperties must come before resize', 'resize']);
                return;
            }
            command('resize/' + resizeProperties.width + '/' + resizeProperties.height);
        },
        useCustomClose: function (useCustom) { customClose = useCustom; },
        _setPlacementType: function (type) { placementType = type; },
        _setState: function (newState) {
            state = newState;
            fire('stateChange', [state]);
        },
        _fireReady: function () { fire('ready', []); }
    };

    if (window.signaller) {
        signaller.scriptLoaded();
    }
})();
