// A plain floor algorithm for the README example (see "Floor algorithm" in README.md).
// The current round is the rows after the last filled or sentinel row; units are tried from the
// highest CPM down, each once a round.
function currentRound(history) {
  var start = 0;
  for (var i = 0; i < history.length; i++) {
    var r = history[i];
    if (r.responseFilled === true || (r.requestCalculatedCpm == null && r.requestAdUnitCpm == null)) start = i + 1;
  }
  return history.slice(start);
}

function nextAdUnit(adUnitIds, history) {
  var tried = currentRound(history).map(function (r) { return r.requestAdUnitKey; });
  var keys = Object.keys(adUnitIds).sort(function (a, b) { return adUnitIds[b] - adUnitIds[a]; });
  for (var i = 0; i < keys.length; i++) {
    if (tried.indexOf(keys[i]) < 0) return {adUnit: keys[i], calculatedCPM: adUnitIds[keys[i]], adUnitCPM: adUnitIds[keys[i]]};
  }
  return null;
}

function dynamicAdUnits(adType) {
  return {floorAdUnits: ["ca-app-pub-3940256099942544/1033173712"], noFloorAdUnit: "ca-app-pub-3940256099942544/1033173712"};
}

function floorForAdUnit(adUnit, history) {
  var filled = history.filter(function (r) { return r.responseFilled === true && r.responseEcpm != null; });
  return filled.length ? filled[filled.length - 1].responseEcpm : 0.5;
}
