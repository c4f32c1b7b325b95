// Restores and records the page's vertical scroll position through the JSInterface bridge
// (ScrollBridge: long getPosition(), void setPosition(long y)).
(function () {
    if (!window.JSInterface) {
        return;
    }
    var timer = null;
    // scroll to the saved position once the page is laid out
    window.addEventListener('load', function () {
        var y = Number(window.JSInterface.getPosition());
        if (y > 0) {
            window.scrollTo(0, y);
        }
    });
    // record the position shortly after scrolling stops
    window.addEventListener('scroll', function () {
        if (timer) {
            clearTimeout(timer);
        }
        timer = setTimeout(function () {
            timer = null;
            window.JSInterface.setPosition(Math.round(window.scrollY || window.pageYOffset || 0));
        }, 200);
    });
})();
