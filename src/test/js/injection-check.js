// Runs src/main/assets/discover.injectionScript.js as a DApp page would, against a recorded
// BitPocketBridge (run by InjectionScriptTest with node).
const assert = require('assert');
const fs = require('fs');

const calls = [];
global.window = {
    BitPocketBridge: new Proxy({}, {get: (bridge, method) => (id, args) => calls.push({method, id, args})})
};
eval(fs.readFileSync('src/main/assets/discover.injectionScript.js', 'utf8'));

(async () => {
    const accounts = window.bitpocket.unisat.getAccounts();
    assert.strictEqual(calls[0].method, 'getAccounts');
    assert.deepStrictEqual(JSON.parse(calls[0].args), []);
    window.bitpocket._resolveCallback(calls[0].id, ['tb1qwallet']);
    assert.deepStrictEqual(await accounts, ['tb1qwallet']);

    const payment = window.bitpocket.ln.sendSats('key1', 'ln1dest', 1000, 'order-9');
    assert.strictEqual(calls[1].method, 'lnSendSats');
    assert.deepStrictEqual(JSON.parse(calls[1].args), ['key1', 'ln1dest', 1000, 'order-9']);
    assert.notStrictEqual(calls[1].id, calls[0].id);
    window.bitpocket._rejectCallback(calls[1].id, 'canceled');
    await assert.rejects(payment, /canceled/);

    let changed;
    window.bitpocket.ln.on('accountsChanged', accountList => changed = accountList);
    window.bitpocket.ln._emit('accountsChanged', ['ln1second']);
    assert.deepStrictEqual(changed, ['ln1second']);
    console.log('injection script: ok');
})().catch(error => {
    console.error(error);
    process.exit(1);
});
