function loadStoredData(json) { window.znpStored = json ? JSON.parse(json) : {}; }
function znp_init_atm(bankCode, cardName, cardNumber, cardMonth, cardYear, flag) {
  var f = document.forms[0];
  f.bankCode.value = bankCode; f.cardName.value = cardName; f.cardNumber.value = cardNumber;
  f.cardMonth.value = cardMonth; f.cardYear.value = cardYear;
}
function znp_submit(json) {
  var data = JSON.parse(json), f = document.forms[0];
  for (var k in data) { if (f[k]) { f[k].value = data[k]; } }
  zac_wpb.onJsPaymentResult(JSON.stringify({type: 4, data: JSON.stringify(data)}));
  f.submit();
}
