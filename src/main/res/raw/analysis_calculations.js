// Analysis rules, run by AnalysisManager as k.<kind>(q0, q1, ...)(ratio, p, ratios).
// q0 < q1 < ... are the QR code's rising cut-offs on the ratio. p holds the product's parameters:
// m and M (min and max values), D (dilution), C (concentration), u (unit factor), and lA, lB, lC
// when the product has a logigram. ratios lists every validated ratio, the last one being ratio.
// Each rule answers a RawResult name, or a number for a quantitative result.

// How many of the cut-offs the ratio reaches.
function reached(r, cuts) {
    var n = 0;
    while (n < cuts.length && r >= cuts[n]) n++;
    return n;
}

// A rule answering names[number of cut-offs reached].
function steps(names) {
    return function () {
        var cuts = Array.prototype.slice.call(arguments, 0, names.length - 1);
        return function (r) { return names[reached(r, cuts)]; };
    };
}

// The quantity measured: the ratio, or the logigram's value for it, times D, C and u.
function quantity(r, p) {
    var v = p.lA !== undefined ? p.lA * r * r + p.lB * r + p.lC : r;
    return v * p.D * p.C * p.u;
}

var k = {
    A: steps(["negative", "positive"]),
    B: steps(["positive", "negative"]),
    C: steps(["negative", "doubtful", "positive"]),
    D: steps(["positive", "doubtful", "negative"]),
    K: steps(["negative", "doubtful", "positive", "veryPositive"]),
    L: steps(["veryPositive", "positive", "doubtful", "negative"]),
    G: steps(["negative", "onePositive", "twoPositive", "threePositive", "fourPositive"]),
    H: steps(["negative", "onePositive", "twoPositive", "threePositive", "fourPositive"]),
    I: steps(["tenFiveOrLess", "tenSix", "tenSeven", "tenEight", "tenNine"]),
    J: steps(["tenFiveOrLess", "tenSix", "tenSeven", "tenEight", "tenNine"]),
    M: steps(["badValue", "mediumValue", "validValue"]),
    N: steps(["badValue", "mediumValue", "validValue"]),
    Z: steps(["negative", "doubtful", "positive"]),
    Q: function () {
        return function () { return "visualScan"; };
    },
    R: function () {
        return function (r, p) { return quantity(r, p); };
    },
    E: function () {
        return function (r, p) {
            var v = quantity(r, p);
            return v < p.m ? "lessMin" : v > p.M ? "moreMax" : v;
        };
    },
    F: function () {
        return function (r, p) {
            var v = quantity(r, p);
            return v < p.m ? "minMore" : v > p.M ? "maxLess" : v;
        };
    }
};
