/* Number format and texts of the US locale (decimal point, comma grouping) */
var DEC_SEP = '.';
var GRP_SEP = ',';
var MSG_CHECK = 'Please correct the marked fields.';
var MSG_CHANGESLOST = 'Your changes are not saved. Leave the page?';
var MSG_MISSING = 'A value is required';
var MSG_INVALIDFORMAT = 'The value has the wrong format';
var MSG_NOTADOUBLE = 'Not a number';
var MSG_NOTANINT = 'Not an integer';
var MSG_NOTADATE = 'Not a date';
