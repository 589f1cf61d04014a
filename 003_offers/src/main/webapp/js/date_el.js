/* Dates of the el locale: dd/MM/yyyy and dd/MM/yyyy HH:mm */
function two(n) { return (n < 10 ? '0' : '') + n; }
function fd(d) { return two(d.getDate()) + '/' + two(d.getMonth() + 1) + '/' + d.getFullYear(); }
function fdt(d) { return fd(d) + ' ' + two(d.getHours()) + ':' + two(d.getMinutes()); }
/** the date typed (day, month, year, optional time; a two-digit year is 20yy), or null */
function pd(s) {
  var p = /^\s*(\d{1,2})[\/.\-](\d{1,2})[\/.\-](\d{2}|\d{4})(?:\s+(\d{1,2}):(\d{2}))?\s*$/.exec(s);
  if (!p) return null;
  var y = p[3].length == 2 ? 2000 + parseInt(p[3], 10) : parseInt(p[3], 10);
  var d = new Date(y, parseInt(p[2], 10) - 1, parseInt(p[1], 10), p[4] ? parseInt(p[4], 10) : 0, p[5] ? parseInt(p[5], 10) : 0);
  return d.getDate() == parseInt(p[1], 10) && d.getMonth() == parseInt(p[2], 10) - 1 ? d : null;
}
