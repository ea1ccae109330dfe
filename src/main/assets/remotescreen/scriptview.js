// Remote screen viewer: shows the device's screen and sends the viewer's keys, taps, swipes and
// buttons to the device as events (KEY, CLICK, SWIPE, BUTTON).
(function () {
    var screen = document.getElementById('screen');
    var query = location.search ? location.search.substring(1) : '';

    function withQuery(url) {
        return query ? url + (url.indexOf('?') < 0 ? '?' : '&') + query : url;
    }

    if (useMjpeg) {
        screen.src = streamUrl;
    } else {
        var next = function () { screen.src = withQuery(screenUrl + '?t=' + Date.now()); };
        screen.onload = function () { setTimeout(next, 250); };
        screen.onerror = function () { setTimeout(next, 1000); };
        next();
    }

    var fit = document.getElementById('fit');
    fit.checked = defaultAutoFit;
    function applyFit() { document.body.className = fit.checked ? 'fit' : ''; }
    fit.onchange = applyFit;
    applyFit();

    function send(event) {
        var body = new URLSearchParams();
        body.append('event', event);
        fetch(withQuery('event'), { method: 'POST', body: body });
    }

    // position on the device's screen, from a position on the shown image
    function position(e) {
        var r = screen.getBoundingClientRect();
        var factor = screen.naturalWidth / r.width / scale;
        return [Math.round((e.clientX - r.left) * factor), Math.round((e.clientY - r.top) * factor)];
    }

    var down = null;
    screen.onmousedown = function (e) { down = position(e); e.preventDefault(); };
    screen.onmouseup = function (e) {
        if (!down) return;
        var up = position(e);
        var dx = up[0] - down[0], dy = up[1] - down[1];
        send(Math.abs(dx) < 10 && Math.abs(dy) < 10 ? 'CLICK:' + down[0] + ':' + down[1]
                : 'SWIPE:' + down[0] + ':' + down[1] + ':' + dx + ':' + dy);
        down = null;
    };
    document.onkeydown = function (e) {
        send('KEY:' + e.keyCode + ':' + (e.shiftKey ? 1 : 0) + ':' + (e.ctrlKey ? 1 : 0) + ':' + (e.altKey ? 1 : 0));
        e.preventDefault();
    };
    ['back', 'home', 'menu'].forEach(function (name) {
        document.getElementById(name).onclick = function () { send('BUTTON:' + name); };
    });

    function metadata() {
        fetch(withQuery('metadata')).then(function (r) { return r.json(); }).then(function (m) {
            document.getElementById('metadata').textContent = m.DEVICE_NAME + ' - ' + m.OPERATOR + ' - battery '
                    + m.BATTERY_LEVEL + ' - up ' + m.UP_TIME + ' - ' + m.DEVICE_TIME + ' (' + m.DEVICE_TIMEZONE + ')';
        });
    }
    metadata();
    setInterval(metadata, 10000);
})();
