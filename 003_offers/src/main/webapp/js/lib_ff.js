/* Browser helpers for standard browsers */
function xhr() { return new XMLHttpRequest(); }
