function galnonoDarkMode() {
    this.enableDarkMode = function (on) {
        var style = document.getElementById('galnono-dark-mode');
        if (on && !style) {
            style = document.createElement('style');
            style.id = 'galnono-dark-mode';
            style.textContent = 'html{filter:invert(1) hue-rotate(180deg);background:white}'
                + 'img,video,picture,canvas,iframe{filter:invert(1) hue-rotate(180deg)}';
            (document.head || document.documentElement).appendChild(style);
        } else if (!on && style) {
            style.parentNode.removeChild(style);
        }
    };
}
