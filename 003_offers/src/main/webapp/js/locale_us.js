/* Number format of the US locale (decimal point, comma grouping) */
var DEC_SEP = '.';
var GRP_SEP = ',';
