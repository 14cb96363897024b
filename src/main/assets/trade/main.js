'use strict';
// The trade page: shows what the app opened it with and sends bridge requests. Everything goes
// through window.TradeNative; each answer comes back through window.nativeResult(id, result).
(function () {
  var bridge = window.TradeNative;
  var paths = ['session', 'verify', 'disconnect', 'accountOverview', 'tradeSnapshot', 'tradePrepare', 'tradeSubmit',
    'tradeCancel', 'tradeReconcile', 'tradeJournal', 'symbolSignals', 'goyaSignals', 'goyaIndicators', 'tradeChart',
    'marketChart', 'trendCandidates', 'marketContext', 'snapshot', 'chartSettingsLoad', 'chartSettingsSave',
    'strategyFeature', 'alarmPreview'];
  var sequence = 0;

  function element(id) { return document.getElementById(id); }

  window.nativeResult = function (id, result) {
    element('result').textContent = id + ' ' + JSON.stringify(result, null, 2);
  };
  window.addEventListener('trade:changed', function () {
    element('changed').textContent = 'Trade state changed at ' + new Date().toLocaleTimeString();
  });

  if (!bridge) {
    element('result').textContent = 'TradeNative is not available.';
    return;
  }
  element('symbol').textContent = bridge.initialSymbol();
  element('view').textContent = bridge.initialView();
  element('context').textContent = bridge.initialContext();
  var palette = JSON.parse(bridge.directionPalette());
  element('long').style.color = palette.long;
  element('short').style.color = palette.short;
  element('scope').textContent = bridge.storageScope();
  element('version').textContent = bridge.appVersion();
  paths.forEach(function (path) {
    var option = document.createElement('option');
    option.value = option.textContent = path;
    element('path').appendChild(option);
  });

  element('request').addEventListener('submit', function (event) {
    event.preventDefault();
    var body = element('body').value.trim() || '{}';
    try {
      JSON.parse(body);
    } catch (error) {
      element('result').textContent = 'The body is not JSON: ' + error.message;
      return;
    }
    sequence += 1;
    element('result').textContent = 'r' + sequence + ' sent';
    bridge.request('r' + sequence, element('path').value, body);
  });
  element('print').addEventListener('submit', function (event) {
    event.preventDefault();
    bridge.printJournal(element('date').value);
  });
  element('close').addEventListener('click', function () { bridge.closeTrade(); });
})();
