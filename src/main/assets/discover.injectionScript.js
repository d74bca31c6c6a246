// Injected into every DApp page: window.bitpocket.unisat (BTC) and window.bitpocket.ln (Lightning).
// Each call hands the BitPocketBridge a fresh callback id and its arguments as a JSON array, and
// returns a promise that the app settles through _resolveCallback / _rejectCallback.
(function () {
    if (window.bitpocket) {
        return;
    }
    var callbacks = {};
    var lastId = 0;

    function call(method, args) {
        return new Promise(function (resolve, reject) {
            var id = 'bp_' + (++lastId) + '_' + Date.now();
            callbacks[id] = {resolve: resolve, reject: reject};
            window.BitPocketBridge[method](id, JSON.stringify(args));
        });
    }

    function settle(id, outcome, value) {
        var callback = callbacks[id];
        if (callback) {
            delete callbacks[id];
            callback[outcome](value);
        }
    }

    // methods: the provider's method name -> the bridge's method name
    function provider(methods) {
        var listeners = {};
        var result = {
            on: function (event, listener) {
                (listeners[event] = listeners[event] || []).push(listener);
            },
            _emit: function (event, data) {
                (listeners[event] || []).forEach(function (listener) {
                    listener(data);
                });
            }
        };
        Object.keys(methods).forEach(function (name) {
            result[name] = function () {
                return call(methods[name], Array.prototype.slice.call(arguments));
            };
        });
        return result;
    }

    var unisat = {};
    ['requestAccounts', 'getAccounts', 'getBiHelixAccounts', 'getNetwork', 'switchNetwork', 'getPublicKey',
        'getBiHelixPublicKey', 'getWalletId', 'getBiHelixDescriptor', 'getBalance', 'getBiHelixBalance',
        'getBtcPrices', 'signMessage', 'biHelixSignMessage', 'signTAMessage', 'signPsbt', 'signTAPsbt',
        'biHelixSignPsbt', 'openBtcPayForSignedPsbt', 'pushPsbt'].forEach(function (name) {
        unisat[name] = name;
    });

    window.bitpocket = {
        unisat: provider(unisat),
        ln: provider({
            requestAccounts: 'lnRequestAccounts',
            getAccounts: 'lnGetAccounts',
            getBalance: 'lnGetBalance',
            getTokenList: 'lnGetTokenList',
            getNFTList: 'lnGetNFTList',
            getAssetMetaInfo: 'lnGetAssetMetaInfo',
            sendSats: 'lnSendSats',
            sendToken: 'lnSendToken',
            sendNFT: 'lnSendNFT',
            disconnect: 'lnDisconnect'
        }),
        _resolveCallback: function (id, result) {
            settle(id, 'resolve', result);
        },
        _rejectCallback: function (id, message) {
            settle(id, 'reject', new Error(message));
        }
    };
})();
