// A plain adapter: login() sends the browser to the realm's authorization endpoint asking for an
// access token in the URL fragment (implicit flow); init() picks that token up on the way back.
(function (global) {
  function Keycloak(config) {
    var kc = this;
    var endpoints = config.url.replace(/\/$/, '') + '/realms/' + encodeURIComponent(config.realm)
        + '/protocol/openid-connect';

    function pageUrl() {
      return global.location.href.split('#')[0];
    }

    kc.authenticated = false;

    kc.init = function () {
      var token = new URLSearchParams(global.location.hash.substring(1)).get('access_token');
      if (token) {
        kc.token = token;
        kc.tokenParsed = JSON.parse(global.atob(token.split('.')[1].replace(/-/g, '+').replace(/_/g, '/')));
        kc.authenticated = true;
        global.history.replaceState(null, '', pageUrl());
      }
      return Promise.resolve(kc.authenticated);
    };

    kc.login = function () {
      global.location.assign(endpoints + '/auth?response_type=token&scope=openid&client_id='
          + encodeURIComponent(config.clientId) + '&redirect_uri=' + encodeURIComponent(pageUrl()));
    };

    kc.logout = function () {
      global.location.assign(endpoints + '/logout?redirect_uri=' + encodeURIComponent(pageUrl()));
    };
  }

  global.Keycloak = Keycloak;
})(window);
