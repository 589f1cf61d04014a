/* Browser helpers for Internet Explorer (older ones have no XMLHttpRequest) */
function xhr() { return window.XMLHttpRequest ? new XMLHttpRequest() : new ActiveXObject('Microsoft.XMLHTTP'); }
