/* Number format of the el locale (decimal comma, dot grouping) */
var DEC_SEP = ',';
var GRP_SEP = '.';
