function loadStoredData(json) { window.znpStored = json ? JSON.parse(json) : {}; }
(function () {
  var state = document.getElementById('znp-state'), msg = document.getElementById('znp-message');
  if (!state) { return; }
  // only the first page was given the start script: a later one (the bank's error page) asks for it
  if (typeof znp_submit != 'function') { zac_wpb.onJsPaymentResult(JSON.stringify({type: 3, script: 'atm_start.js'})); }
  if (state.value == 'form') {
    var elements = [], inputs = document.querySelectorAll('[data-znp-position]');
    for (var i = 0; i < inputs.length; i++) {
      var e = inputs[i];
      elements.push({type: e.getAttribute('data-znp-captcha') ? 2 : 1, id: e.name, hintText: e.placeholder, keyboardType: 0,
        capitalizeType: 0, inputType: e.type == 'password' ? 1 : 0, position: +e.getAttribute('data-znp-position'),
        captchaImage: e.getAttribute('data-znp-captcha') || '', captchaImageLink: ''});
    }
    elements.push({type: 5, btntext: document.forms[0].getAttribute('data-znp-button')}, {type: 4, show: false});
    zac_wpb.onJsPaymentResult(JSON.stringify({type: 2, removeView: true, submitJSFunc: 'znp_submit', elements: elements}));
  } else if (state.value == 'error') {
    zac_wpb.onJsPaymentResult(JSON.stringify({type: 2, elements: [{type: 3, title: 'Thông báo', message: msg.textContent,
      popupType: 0, stop: false, skipclearform: true, buttons: [{title: 'Đóng', jsFunc: ''}]}]}));
  } else if (state.value == 'done') {
    zac_wpb.onJsPaymentResult(JSON.stringify({type: 5}));
  }
})();
