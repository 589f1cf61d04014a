/*
 * MetaWareJ grid objects: the page's script creates one dg per table (dgs['<table>'], DG<table>) with its
 * hidden fields and controls, whose html is the new-row template (names end in _X).
 * Nothing here touches the document while the file loads, so it also loads in the server's JavaScriptEngine.
 */

/** a table: name, cells per line (FORM), -, -, grid or form, function, status of a new row */
function dg(name, width, x, y, isGrid, fn, newStatus) {
  this.name = name;
  this.width = width;
  this.isGrid = isGrid;
  this.fn = fn;
  this.newStatus = newStatus;
  this.hidden = [];
  this.controls = [];
  this.rowCount = 0;
  this.sel = -1;
  this.details = [];
  this.sortedBy = null;
}

/** a visible control: name, type, mandatory, readonly, data type, default, validation mask, column span */
function col(name, type, mandatory, readonly, dataType, def, mask, span) {
  this.name = name;
  this.type = type;
  this.mandatory = mandatory;
  this.readonly = readonly;
  this.dataType = dataType;
  this.def = def;
  this.mask = mask;
  this.span = span;
  this.html = '';
}

/** a hidden control: name, data type, default */
function hidden(name, dataType, def) {
  this.name = name;
  this.dataType = dataType;
  this.def = def;
}

/** the value of a cell, as the page shows it */
dg.prototype.gv = function (control, idx) {
  var el = document.getElementById(this.name + '_' + control + '_' + idx);
  if (!el) return '';
  if (el.type == 'checkbox') return el.checked ? '1' : '';
  return el.value;
};

/** a default: the generator writes _AUTO, _TODAY, _NOW and _FILTER as expressions, other values as they are */
dg.prototype.defaultValue = function (def, j) {
  if (/^(-\(this\.rowCount|fdt?\(|dgs\[)/.test(def)) {
    try {
      return String(eval(def));
    } catch (ex) {
      return '';
    }
  }
  return def;
};

/** ADD: a new row from the template row, with the new-row status and the defaults */
dg.prototype.nr = function () {
  var r = this.rowCount, t = this, j = 0;
  var table = document.getElementById(this.name);
  var body = table.tBodies.length ? table.tBodies[0] : table.appendChild(document.createElement('tbody'));
  var tr = document.createElement('tr');
  tr.id = this.name + '_row_' + r;
  body.appendChild(tr);
  var cells = this.controls[0], line = null, used = this.width;
  var holder = tr;
  if (!this.isGrid) {
    var td = document.createElement('td'), inner = document.createElement('table');
    inner.className = 'rowt';
    td.appendChild(inner);
    tr.appendChild(td);
    holder = inner.appendChild(document.createElement('tbody'));
  }
  for (var i = 0; i < cells.length; i++) {
    var cl = cells[i], cellTd = document.createElement('td');
    if (!this.isGrid) {
      if (used + cl.span > this.width) {
        line = holder.appendChild(document.createElement('tr'));
        used = 0;
      }
      used += cl.span;
      if (cl.span > 1) cellTd.colSpan = cl.span;
      line.appendChild(cellTd);
    } else {
      tr.appendChild(cellTd);
    }
    cellTd.innerHTML = cl.html.replace(/_X\b/g, '_' + r);
    if (cl.type == 'delete') cellTd.className = 'acenter';
    var el = document.getElementById(this.name + '_' + cl.name + '_' + r);
    if (el && cl.type != 'LABEL') {
      var v = this.defaultValue(cl.def, j);
      if (el.type == 'checkbox') el.checked = v == '1' || v == 'true' || v == 'on';
      else if (v != '' || el.value == '') el.value = v;
    }
  }
  var form = document.forms['form'];
  var add = function (name, value) {
    var h = document.createElement('input');
    h.type = 'hidden';
    h.name = h.id = t.name + '_' + name + '_' + r;
    h.value = value;
    form.appendChild(h);
  };
  var hs = this.hidden[0] || [];
  for (var k = 0; k < hs.length; k++) add(hs[k].name, this.defaultValue(hs[k].def, j));
  add('s', this.newStatus);
  this.rowCount = r + 1;
  this.ssr(r);
  var first = tr.querySelector('input:not([type=hidden]),select,textarea');
  if (first) first.focus();
};

/** selects a row; detail tables show the rows of the selected master row */
dg.prototype.ssr = function (r) {
  var old = document.getElementById(this.name + '_row_' + this.sel);
  if (old) old.className = old.className.replace(/\s*\bsel\b/g, '');
  this.sel = r;
  var row = document.getElementById(this.name + '_row_' + r);
  if (row && this.isGrid) row.className += ' sel';
  for (var i = 0; i < this.details.length; i++) this.details[i].applyFilter();
};

/** this table is a detail of master: its columns dcols match the master's mcols */
dg.prototype.filter = function (master, dcols, mcols) {
  this.master = dgs[master];
  this.dcols = dcols;
  this.mcols = mcols;
  this.master.details.push(this);
  this.applyFilter();
};

dg.prototype.applyFilter = function () {
  var ms = this.master.sel < 0 ? 0 : this.master.sel;
  for (var r = 0; r < this.rowCount; r++) {
    var show = true;
    for (var i = 0; i < this.dcols.length; i++) {
      if (pn(this.gv(this.dcols[i], r)) != pn(this.master.gv(this.mcols[i], ms))
          && this.gv(this.dcols[i], r) != this.master.gv(this.mcols[i], ms)) show = false;
    }
    var tr = document.getElementById(this.name + '_row_' + r);
    if (tr) tr.style.display = show ? '' : 'none';
  }
};

/** the value of a master column in the selected row (the key a new detail row belongs to) */
dg.prototype.get_or_add = function (control) {
  if (this.rowCount == 0) this.nr();
  return this.gv(control, this.sel < 0 ? 0 : this.sel);
};

/** the total of a column over the rows that are not deleted */
dg.prototype.sum = function (control) {
  var s = 0, dec = 0;
  for (var r = 0; r < this.rowCount; r++) {
    if (this.gv('d', r) == '1') continue;
    var v = this.gv(control, r), n = pn(v);
    if (!isNaN(n)) {
      s += n;
      dec = Math.max(dec, decimals(v));
    }
  }
  return fn(s, dec);
};

/** sorts the rows by a column; a second click reverses the order */
dg.prototype.sort = function (control, label) {
  var body = document.getElementById(this.name).tBodies[0], rows = [], t = this;
  for (var r = 0; r < this.rowCount; r++) {
    var tr = document.getElementById(this.name + '_row_' + r);
    if (tr) rows.push({ tr: tr, v: this.gv(control, r) });
  }
  var desc = this.sortedBy == control && !this.desc;
  this.sortedBy = control;
  this.desc = desc;
  rows.sort(function (a, b) {
    var x = pn(a.v), y = pn(b.v), d;
    if (!isNaN(x) && !isNaN(y)) d = x - y;
    else if (pd(a.v) && pd(b.v)) d = pd(a.v) - pd(b.v);
    else d = a.v < b.v ? -1 : a.v > b.v ? 1 : 0;
    return desc ? -d : d;
  });
  for (var i = 0; i < rows.length; i++) body.appendChild(rows[i].tr);
};

/** the check box in a column's header sets the whole column */
dg.prototype.checkAll = function (control) {
  var all = document.getElementById(this.name + (control == 'd' ? 'dca' : control + 'checkAll'));
  for (var r = 0; r < this.rowCount; r++) {
    var el = document.getElementById(this.name + '_' + control + '_' + r);
    if (el && !el.disabled && el.checked != all.checked) {
      el.checked = all.checked;
      c(el);
    }
  }
};
