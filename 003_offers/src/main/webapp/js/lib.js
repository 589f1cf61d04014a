/*
 * MetaWareJ page functions: the markup of html/Generator calls these on its controls, buttons, menus and tabs.
 * Loaded by every page after the locale files, and by the server's JavaScriptEngine (no DOM there),
 * so nothing here touches the document while the file loads.
 */
var dgs = {};           // the grid object of each table (dg.js), filled by the page's script
var exp = [], e = 0;    // expressions the page's script collects, run by onload()
var lastTabPage = '';
var useTab = false;
var changed = false;    // the page has unsaved changes
var menuOpen = null;    // the menu bar entry whose menu is shown
var MSG_CHECK = 'Please correct the marked fields.';
var MSG_CHANGESLOST = 'Your changes are not saved. Leave the page?';
var MSG_MISSING = 'A value is required';
var MSG_INVALIDFORMAT = 'The value has the wrong format';
var MSG_NOTADOUBLE = 'Not a number';
var MSG_NOTANINT = 'Not an integer';
var MSG_NOTADATE = 'Not a date';

function $(id) { return document.getElementById(id); }
function frm() { return document.forms['form']; }
function field(name) { return $(name) || frm().elements[name]; }

/** table, control and row of an element named <table>_<control>_<row> */
function cell(el) {
  var n = (el.id || el.name || '').replace(/^sl/, '');
  var p = n.split('_');
  return p.length < 3 ? null : { t: p[0], c: p.slice(1, p.length - 1).join('_'), r: p[p.length - 1] };
}

/** runs the page's expressions, shows the last tab and selects the first row of each table */
function onload() {
  for (var i = 0; i < exp.length; i++) {
    var x = exp[i];
    try {
      if (x.length == 1) {
        eval(x[0]);
      } else if (x.length == 3) {
        var el = field(x[0]);
        if (el) el[x[1]] = eval(x[2]);
      } else {
        var dgx = dgs[x[0]];
        for (var idx = 0; dgx && idx < dgx.rowCount; idx++) {
          var f = field(x[0] + '_' + x[1] + '_' + idx);
          if (f) f[x[2]] = eval(x[3]);
        }
      }
    } catch (ex) {
      if (window.console) console.log('expression ' + x + ': ' + ex);
    }
  }
  if (useTab && lastTabPage) showtab(lastTabPage);
  document.onclick = function (ev) { if (!ev || !ev.target || ev.target.className != 'mb') hm(); };
}

/* ---------- submitting ---------- */

function setValue(name, value) {
  var f = frm(), el = f.elements[name];
  if (!el) {
    el = document.createElement('input');
    el.type = 'hidden';
    el.name = name;
    el.id = name;
    f.appendChild(el);
  }
  el.value = value;
}

/** submits the action: a table's button (<table>_<TOKEN>_<x>) names its table in do_button */
function submitAction(btn, action, check) {
  if (check && !checkForm()) return false;
  var name = btn && btn.name ? btn.name : '';
  if (name.split('_').length == 3) {
    setValue('do_button', name);
    setValue('do', '');
  } else {
    setValue('do_button', '');
    setValue('do', action);
  }
  setValue('output', 'HTML');
  frm().target = '';
  sw();
  frm().submit();
  return true;
}

function submitActionImmediately(btn, action) {
  return submitAction(btn, action, false);
}

/** the form as a report in another output (CSV in a layout, XML, PDF, print view) */
function submitExp(output, format) {
  var f = frm();
  setValue('do', 'REPORT');
  setValue('do_button', '');
  setValue('output', output);
  setValue('format', format);
  f.target = output == 'PHTML' ? '_blank' : '';
  f.submit();
  setValue('output', 'HTML');
  setValue('do', '');
  f.target = '';
}

/** ADDFRAME: the new record is entered in another window */
function submitActionOnFrame(url, btn, action) {
  window.open(url + (url.indexOf('?') < 0 ? '?' : '&') + 'do=' + action, 'frame');
}

/** checks every editable control of the page before a save */
function checkForm() {
  var ok = true, els = frm().elements;
  for (var i = 0; i < els.length; i++) {
    var el = els[i];
    if (!el.onchange || el.disabled || el.readOnly || /_X$/.test(el.name)) continue;
    if (!el.offsetParent && el.type != 'hidden') continue;   // hidden table row or template
    var handler = el.getAttribute('onchange') || '';
    if (handler.indexOf('m(this)') >= 0 && !m(el)) ok = false;
    else if (el.className.indexOf('err') >= 0) ok = false;
  }
  if (!ok) alert(MSG_CHECK);
  return ok;
}

/** the busy cursor until the next page */
function sw(target) {
  if (!target && document.body) document.body.style.cursor = 'wait';
  return true;
}

/** a link leaves the page: ask first when there are unsaved changes */
function warnSave(ev) {
  if (changed && !confirm(MSG_CHANGESLOST)) {
    if (ev && ev.preventDefault) ev.preventDefault();
    return false;
  }
  return true;
}

/* ---------- rows and checks ---------- */

/** the focused control's row becomes the selected row of its table */
function ssr(el) {
  var x = cell(el);
  if (x && dgs[x.t] && /^\d+$/.test(x.r)) dgs[x.t].ssr(parseInt(x.r, 10));
  return true;
}

/** a changed value marks its row modified (0 to 1, new 2 to 3) */
function c(el) {
  var x = cell(el);
  if (!x) return true;
  var s = field(x.t + '_s_' + x.r);
  if (s) {
    if (s.value == '0' || s.value == '') s.value = '1';
    else if (s.value == '2') s.value = '3';
  }
  changed = true;
  return true;
}

/** marks a control right or wrong; the message stands next to it */
function mark(el, ok, msg) {
  var cls = (el.className || '').replace(/\s*\berr\b/g, '');
  el.className = ok ? cls : cls + ' err';
  el.title = ok ? '' : msg;
  var note = $('err_' + el.id);
  if (!ok && !note && el.parentNode) {
    note = document.createElement('span');
    note.id = 'err_' + el.id;
    note.className = 'errmsg';
    el.parentNode.insertBefore(note, el.nextSibling);
  }
  if (note) note.textContent = ok ? '' : msg;
  return ok;
}

/** a mandatory control must have a value */
function m(el) {
  var v = el.type == 'checkbox' ? (el.checked ? 'on' : '') : el.value;
  if (/^sl/.test(el.id) && field(el.id.substring(2))) v = field(el.id.substring(2)).value;
  return mark(el, v != null && v.replace(/\s/g, '') != '', MSG_MISSING);
}

/** the value must match the control's validation mask */
function tmask(el, mask, displayMask) {
  return mark(el, el.value == '' || new RegExp('^(' + mask + ')$').test(el.value), MSG_INVALIDFORMAT);
}

/** a number in the locale's format, written back with its grouping */
function tvn(el) {
  if (el.value == '') return mark(el, true);
  var n = pn(el.value);
  if (isNaN(n)) return mark(el, false, MSG_NOTADOUBLE);
  el.value = fn(n, decimals(el.value));
  return mark(el, true);
}

function tvi(el) {
  if (el.value == '') return mark(el, true);
  var n = pn(el.value);
  if (isNaN(n) || n != Math.round(n)) return mark(el, false, MSG_NOTANINT);
  el.value = fn(n, 0);
  return mark(el, true);
}

/** an integer code, written without grouping */
function tvci(el) {
  return mark(el, el.value == '' || /^-?\d+$/.test(el.value), MSG_NOTANINT);
}

function tvd(el) {
  if (el.value == '') return mark(el, true);
  var d = pd(el.value);
  if (!d) return mark(el, false, MSG_NOTADATE);
  el.value = fd(d);
  return mark(el, true);
}

function tvdt(el) {
  if (el.value == '') return mark(el, true);
  var d = pd(el.value);
  if (!d) return mark(el, false, MSG_NOTADATE);
  el.value = fdt(d);
  return mark(el, true);
}

function clean(el, type) {
  el.value = el.value.replace(/^\s+|\s+$/g, '');
  return true;
}

/** a number typed in the locale's format (grouping optional) */
function pn(s) {
  s = String(s).replace(/\s/g, '').split(GRP_SEP).join('').replace(DEC_SEP, '.');
  return /^[-+]?(\d+\.?\d*|\.\d+)$/.test(s) ? parseFloat(s) : NaN;
}

function decimals(s) {
  var i = String(s).lastIndexOf(DEC_SEP);
  return i < 0 ? 0 : Math.min(String(s).length - i - 1, 6);
}

/** a number in the locale's format with the given decimals */
function fn(n, dec) {
  var s = Math.abs(n).toFixed(dec || 0), p = s.split('.');
  var i = p[0].replace(/\B(?=(\d{3})+(?!\d))/g, GRP_SEP);
  return (n < 0 ? '-' : '') + i + (p.length > 1 ? DEC_SEP + p[1] : '');
}

/* ---------- layers, tabs, messages ---------- */

function expand(id, open, onImage, offImage) {
  var d = $(id), b = $(id + '_expand');
  if (d) d.style.display = open ? '' : 'none';
  if (b) b.style.backgroundImage = "url('" + (open ? offImage : onImage) + "')";
}

function z(btn, id, onImage, offImage) {
  var d = $(id);
  expand(id, d && d.style.display == 'none', onImage, offImage);
}

function showtab(name) {
  var page = $(name);
  if (!page) return;
  var pages = page.parentNode.childNodes;
  for (var i = 0; i < pages.length; i++) {
    var p = pages[i];
    if (p.id && (p.className == 'tp' || p.className == 'tpi')) {
      p.className = p.id == name ? 'tp' : 'tpi';
      var h = $('h' + p.id);
      if (h) h.className = p.id == name ? 'tphp' : 'tph';
    }
  }
  lastTabPage = name;
  if (field('lastTabName')) field('lastTabName').value = name;
}

/** a message's link shows the control it is about */
function errf(name) {
  var el = field(name) || field('sl' + name);
  if (el) {
    showTabOf(el);
    if (el.focus) el.focus();
  }
  return false;
}

function errf2(table, row) {
  var r = $(table + '_row_' + row) || $(table);
  if (r) {
    showTabOf(r);
    r.scrollIntoView();
  }
  return false;
}

function showTabOf(el) {
  for (var p = el; p; p = p.parentNode) {
    if (p.className == 'tpi') showtab(p.id);
  }
}

function sizeFrame(name) {
  var f = $(name);
  try {
    f.style.height = f.contentWindow.document.body.scrollHeight + 20 + 'px';
  } catch (ex) {
  }
}

function clickLink(table, link, row) {
  var a = $('link' + table + '_' + link + '_' + row);
  if (a) window.location = a.href;
}

/* ---------- menus ---------- */

function placeBelow(menu, el) {
  var r = el.getBoundingClientRect();
  menu.style.left = r.left + window.pageXOffset + 'px';
  menu.style.top = r.bottom + window.pageYOffset + 'px';
}

/** a click on the menu bar opens (or closes) its menu */
function shm(ev, name, el) {
  var menu = $(name);
  if (!menu) return;
  var open = menuOpen == name;
  hm();
  if (!open) {
    placeBelow(menu, el);
    menu.style.display = 'block';
    menuOpen = name;
  }
  if (ev && ev.stopPropagation) ev.stopPropagation();
}

/** moving along the bar while a menu is open opens the one under the mouse */
function sm(name, el) {
  if (menuOpen && menuOpen != name) shm(null, name, el);
}

function cm() {
}

/** hides the open sub menus */
function hsm() {
  var subs = document.querySelectorAll('.mm.sub');
  for (var i = 0; i < subs.length; i++) {
    subs[i].style.display = 'none';
    subs[i].className = 'mm';
  }
}

/** shows a sub menu beside its entry */
function ssm(ev, name, el) {
  hsm();
  var menu = $(name);
  if (!menu) return;
  var r = el.getBoundingClientRect();
  menu.style.left = r.right + window.pageXOffset + 'px';
  menu.style.top = r.top + window.pageYOffset + 'px';
  menu.style.display = 'block';
  menu.className = 'mm sub';
}

/** hides every menu */
function hm() {
  var menus = document.querySelectorAll('.mm');
  for (var i = 0; i < menus.length; i++) menus[i].style.display = 'none';
  menuOpen = null;
}

/* ---------- uploads ---------- */

function setFormEnc() {
  frm().enctype = 'multipart/form-data';
  frm().encoding = 'multipart/form-data';
}

/** IMPORT: choose a file (a CSV export in layout 2), then the form is sent with it */
function impFile(btn) {
  var f = field('importfile');
  if (!f) {
    f = document.createElement('input');
    f.type = 'file';
    f.name = 'importfile';
    f.id = 'importfile';
    f.style.display = 'none';
    frm().appendChild(f);
    f.onchange = function () {
      setFormEnc();
      submitAction(btn, 'IMPORT', false);
    };
  }
  f.click();
}

/* ---------- lists: lookups, filtered selects, grabbers ---------- */

/** asks the server for a control's list (output=XMLLIST): [[code, label], ...] to the callback */
function list(x, code, callback) {
  var r = xhr();
  var url = frm().getAttribute('action') + '&output=XMLLIST&tableName=' + x.t + '&controlName=' + x.c
      + '&rowNum=' + x.r + '&code=' + encodeURIComponent(code);
  r.open('GET', url, true);
  r.onreadystatechange = function () {
    if (r.readyState != 4 || r.status != 200) return;
    var doc = r.responseXML || new DOMParser().parseFromString(r.responseText, 'text/xml');
    var codes = doc.getElementsByTagName('code'), labels = doc.getElementsByTagName('label'), items = [];
    for (var i = 0; i < codes.length; i++) items.push([codes[i].textContent, labels[i].textContent]);
    callback(items);
  };
  r.send(null);
}

/** a lookup: the typed text is searched on the server and the matches offered below the field */
function lv(el, extraSearchControls) {
  var x = cell(el), name = el.id.substring(2);
  field(name).value = '';
  if (el.value.length < 1) return hideList();
  list(x, el.value, function (items) {
    var box = $('lvlist');
    if (!box) {
      box = document.createElement('div');
      box.id = 'lvlist';
      box.className = 'lvlist';
      document.body.appendChild(box);
    }
    box.innerHTML = '';
    for (var i = 0; i < items.length; i++) {
      var d = document.createElement('div');
      d.className = 'lvi';
      d.textContent = items[i][1];
      d.setAttribute('data-code', items[i][0]);
      d.onmousedown = function () {
        if (this.getAttribute('data-code') == '') return;
        field(name).value = this.getAttribute('data-code');
        el.value = this.textContent;
        c(el);
        m(el);
        hideList();
      };
      box.appendChild(d);
    }
    placeBelow(box, el);
    box.style.display = items.length ? 'block' : 'none';
  });
  return true;
}

function hideList() {
  var box = $('lvlist');
  if (box) box.style.display = 'none';
  return true;
}

/** a select whose choice limits a child select of the same row: the child's list comes from the server */
function filter(el, child) {
  var x = cell(el), target = field(x.t + '_' + child + '_' + x.r);
  if (!target) return true;
  list({ t: x.t, c: child, r: x.r }, el.value, function (items) {
    var keep = target.value;
    target.options.length = 0;
    target.options[0] = new Option('', '');
    for (var i = 0; i < items.length; i++) target.options[target.options.length] = new Option(items[i][1], items[i][0]);
    target.value = keep;
  });
  return true;
}

/** a grabber opens its search form in another window; the choice comes back through selItem */
function grabber(changed, name, url, searchControl, extraControls, extraSearchControls) {
  var label = field('sl' + name);
  var q = url + (url.indexOf('?') < 0 ? '?' : '&') + 'target=' + name + '&seltype=grabber';
  if (changed && label && label.value != '' && searchControl) {
    q += '&do=FIND&s_' + searchControl + '_0=' + encodeURIComponent(label.value) + '&s_s_0=0';
  }
  window.open(q, 'grabber', 'width=800,height=600,scrollbars=yes,resizable=yes');
  return true;
}

function grabberOnchange(name, url, searchControl, extraControls, extraSearchControls) {
  field(name).value = '';
  return grabber(true, name, url, searchControl, extraControls, extraSearchControls);
}

function selDel(name) {
  field(name).value = '';
  if (field('sl' + name)) field('sl' + name).value = '';
  c(field('sl' + name) || field(name));
}

/** POPADD: the rows are chosen in another window and added to the table */
function openPopup(name, url, row, extraControls, extraSearchControls) {
  var q = url + (url.indexOf('?') < 0 ? '?' : '&') + 'target=' + name + '&seltype=popadd';
  window.open(q, 'popup', 'width=800,height=600,scrollbars=yes,resizable=yes');
}

/** in a pop-up window: the selected row's code and label go back to the field that opened it */
function selItem(table, codeColumn, labelColumn, extraControls) {
  var target = field('target').value, o = window.opener, t = dgs[table];
  if (!o || !t) return;
  var r = t.sel < 0 ? 0 : t.sel;
  var code = field(table + '_' + codeColumn + '_' + r), label = field(table + '_' + labelColumn + '_' + r);
  if (field('seltype').value == 'popadd') {
    var x = cell({ id: target }), dgo = o.dgs[x.t];
    dgo.nr();
    target = x.t + '_' + x.c + '_' + (dgo.rowCount - 1);
  }
  var h = o.document.getElementById(target), l = o.document.getElementById('sl' + target);
  if (h) h.value = code ? code.value : '';
  if (l) l.value = label ? label.value : '';
  if (h) o.c(l || h);
  window.close();
}

function closePopup() {
  window.close();
}

/* ---------- date picker ---------- */

/* The pages create their pickers (npm's pikaday, copied in by the build) without a format:
   they get the locale's (fd, fdt and pd of date_xx.js) */
if (typeof window != 'undefined') {
  (function () {
    var P;
    Object.defineProperty(window, 'Pikaday', { configurable: true, get: function () { return P; }, set: function (p) {
      P = function (o) {
        o.toString = function (d) { return o.hasTime ? fdt(d) : fd(d); };
        o.parse = function (s) { return pd(s); };
        // the picker writes the field once as it starts: that is no change of the row
        var handler = o.field.onchange;
        o.field.onchange = null;
        var picker = new p(o);
        o.field.onchange = handler;
        return picker;
      };
      P.prototype = p.prototype;
    } });
  })();
}
