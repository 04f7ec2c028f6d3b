// Installs the Android reader adapter on a page. The app calls it again on every finished page,
// history update and option change, so it only updates what it set before.
window.__traceAndroidInstall = function (config) {
  document.documentElement.dataset.traceAndroid = config.origin;
  let style = document.getElementById('trace-android-eink');
  if (!config.eink) {
    if (style) style.remove();
    return;
  }
  if (!style) {
    style = document.createElement('style');
    style.id = 'trace-android-eink';
    style.textContent =
      'html{filter:grayscale(1) contrast(1.4)!important}' +
      '*{animation:none!important;transition:none!important;box-shadow:none!important}' +
      'body,body *{background:#fff!important;color:#000!important;border-color:#000!important}';
    (document.head || document.documentElement).appendChild(style);
  }
};
