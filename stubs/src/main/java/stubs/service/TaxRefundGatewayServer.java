// Stand-in for an outside service: the export tax-refund enterprise gateway (signed, 3DES-encrypted envelope; declaration data check, file generation and push, status, audit progress, refund rates, tax-bureau login).
package stubs.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the data given to it:
 * {@code {"creditCode": "...", "publicKey": "<the enterprise's RSA public key, X.509 Base64>",
 * "key3des": "<3DES key of the requests>", "responseKey3des": "<3DES key of the answers, default key3des>",
 * "checks": {"mts-tssb": {"required": ["spdm"], "numeric": ["cksl"]}},
 * "accounts": [{"account": "..", "password": "..", "smsCode": "123456", "roles": ["01", "03"]}],
 * "qrScanned": true, "rates": [{"spdm": "..", "tsl": 13, "zssl": 13}], "amountField": "tse"}}.
 * <p>
 * POST /qst/enterprise/{creditCode}/{path} with {content: Base64(3DES(json)), signType: "RSA", timestamp,
 * sign: Base64(SHA256withRSA("content=..&signType=RSA&timestamp=.."))}. An unknown credit code answers
 * {code 2001, message}, a bad signature {code 9001, message}, content that does not decrypt {code 9002, message},
 * all without content. Otherwise {code "0000", message, content: Base64(3DES(answer)), signType, timestamp, sign}
 * signed with the gateway's own key (made at start). The answers by path:
 * <ul>
 * <li>ckts-jcsbsj {typeCode, data[]}: {errors [{index, error[]}]} for the rows missing a required field of the
 * type's check or holding a non-number in a numeric one; an unknown type: {code 9002, message}.</li>
 * <li>ckts-scsbwj {declarationType, date, batch, data {table: rows}}: {sbwjData {fileName, fileData}}, the
 * declaration file (its rows as JSON) kept for the push; no period or batch: {code 9002, message}.</li>
 * <li>ckts-bssbwj {declarationType, fileName, fileData}: {lcslid} of a new flow for a file it generated, unchanged;
 * else {code 9002, message}.</li>
 * <li>ckts-cxsbzt {typeCode, flowId}: [flow record] (answered as an array) for a pushed flow, else [].</li>
 * <li>ckts-cxshjd {date, no}: the audit progress of the flow pushed for that period and batch (accepted VAT =
 * sum of "amountField" over its export rows), else {}.</li>
 * <li>tslwk {code "a,b", name}: {records [{spdm, tsl, zssl}]} of the given rates whose code is asked.</li>
 * <li>dzswj-kjdl {stepName, account, password, smsCode, role}: login → stepCode 1 (SMS needed); send_sms →
 * stepCode 3; sms_login → stepCode 2 with relation [{zrrlx}] (several roles) or 0; select_role → 0; a wrong
 * account, password, code or role: {code 9002, message}.</li>
 * <li>dzswj-smdl {stepName}: create_qrcode → {qrImage: "data:image/png;base64,.."}; verify_qrcode → stepCode 0
 * once a code was made and "qrScanned" is true, else 1.</li>
 * <li>dzswj-cxzt {scope}: {code "0000", login_type, scope} after a login, else {code 3000, message}.</li>
 * </ul>
 * Use: {@code TaxRefundGatewayServer s = new TaxRefundGatewayServer(data); String url = s.start(); ... s.stop();}
 */
public class TaxRefundGatewayServer extends LocalServer {
    private static final String PREFIX = "/qst/enterprise/";

    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, JSONObject> fileRequests = new LinkedHashMap<>();
    private final List<JSONObject> flows = new ArrayList<>();
    private JSONObject loginAccount;
    private boolean passwordChecked;
    private boolean smsSent;
    private String loginType;
    private String qrToken;
    private KeyPair keyPair;

    public TaxRefundGatewayServer(JSONObject data) {
        super(data);
    }

    /** Makes the gateway's own key, then starts on a free 127.0.0.1 port; returns the base address. */
    @Override
    public String start() throws IOException {
        // A fresh key is made on each start, so the answers' signatures hold only against this
        // run's key pair. The gateway's own signing key stays the same from call to call, and a
        // public key configured for it does not match these answers.
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            keyPair = g.generateKeyPair();
        } catch (Exception e) {
            throw new IOException(e);
        }
        return super.start();
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext(PREFIX, json(this::handle));
    }

    /** A request whose handling threw: {code "9999", message}, without content. */
    @Override
    protected JSONObject failed(Exception e) {
        return fail("9999", "服务处理异常：" + e);
    }

    private synchronized JSONObject handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        if (parts.length != 2 || !parts[0].equals(data.getString("creditCode"))) {
            return fail("2001", "未备案或套餐已过期");
        }
        JSONObject envelope = body(ex);
        String content = envelope.getString("content");
        if (content == null || !verify(envelope)) {
            return fail("9001", "验签失败");
        }
        Object request;
        try {
            request = JSON.parse(crypt(Cipher.DECRYPT_MODE, data.getString("key3des"), content));
        } catch (Exception e) {
            return fail("9002", "参数异常：报文解密失败");
        }
        JSONObject req = request instanceof JSONObject ? (JSONObject) request : new JSONObject();
        Object result;
        switch (parts[1]) {
            case "ckts-jcsbsj":
                result = check(req);
                break;
            case "ckts-scsbwj":
                result = generate(req);
                break;
            case "ckts-bssbwj":
                result = push(req);
                break;
            case "ckts-cxsbzt":
                result = status(req);
                break;
            case "ckts-cxshjd":
                result = audit(req);
                break;
            case "tslwk":
                result = rates(req);
                break;
            case "dzswj-kjdl":
                result = login(req);
                break;
            case "dzswj-smdl":
                result = qrcode(req);
                break;
            case "dzswj-cxzt":
                result = loginStatus(req);
                break;
            default:
                return fail("9002", "参数异常：未知接口 " + parts[1]);
        }
        return encrypted(result);
    }

    // ---- 申报 ----

    private JSONObject check(JSONObject req) {
        JSONObject rule = data.getJSONObject("checks") == null ? null : data.getJSONObject("checks").getJSONObject(req.getString("typeCode"));
        if (rule == null) {
            return error("9002", "参数异常：未知的检查类型 " + req.getString("typeCode"));
        }
        JSONArray rows = req.getJSONArray("data") == null ? new JSONArray() : req.getJSONArray("data");
        JSONArray errors = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray msgs = new JSONArray();
            for (String f : strings(rule.getJSONArray("required"))) {
                if (row.get(f) == null || String.valueOf(row.get(f)).trim().isEmpty()) {
                    msgs.add(f + "不能为空");
                }
            }
            for (String f : strings(rule.getJSONArray("numeric"))) {
                if (row.get(f) != null && !String.valueOf(row.get(f)).trim().isEmpty()) {
                    try {
                        new BigDecimal(String.valueOf(row.get(f)).trim());
                    } catch (NumberFormatException e) {
                        msgs.add(f + "必须为数字：" + row.get(f));
                    }
                }
            }
            if (!msgs.isEmpty()) {
                JSONObject err = new JSONObject(true);
                err.put("index", i);
                err.put("error", msgs);
                errors.add(err);
            }
        }
        JSONObject r = new JSONObject(true);
        r.put("errors", errors);
        return r;
    }

    private JSONObject generate(JSONObject req) {
        String date = req.getString("date");
        String batch = req.getString("batch");
        if (date == null || date.isEmpty() || batch == null || batch.isEmpty()) {
            return error("9002", "参数异常：所属期、批次不能为空");
        }
        // 申报文件：各表数据按表名写成JSON
        JSONObject file = new JSONObject(true);
        file.put("nsrsbh", data.getString("creditCode"));
        file.put("sblx", req.getString("declarationType"));
        file.put("sbny", date);
        file.put("sbpc", batch);
        JSONObject tables = req.getJSONObject("data") == null ? new JSONObject() : req.getJSONObject("data");
        for (String table : new TreeMap<>(tables).keySet()) {
            file.put(table, tables.getJSONArray(table));
        }
        String fileName = data.getString("creditCode") + "_" + req.getString("declarationType") + "_" + date + "_" + batch + ".json";
        byte[] bytes = file.toJSONString().getBytes(StandardCharsets.UTF_8);
        files.put(fileName, bytes);
        fileRequests.put(fileName, req);
        JSONObject sbwj = new JSONObject(true);
        sbwj.put("fileName", fileName);
        sbwj.put("fileData", Base64.getEncoder().encodeToString(bytes));
        JSONObject r = new JSONObject(true);
        r.put("sbwjData", sbwj);
        return r;
    }

    private JSONObject push(JSONObject req) {
        String fileName = req.getString("fileName");
        byte[] bytes = fileName == null ? null : files.get(fileName);
        byte[] sent;
        try {
            sent = Base64.getDecoder().decode(String.valueOf(req.getString("fileData")));
        } catch (IllegalArgumentException e) {
            sent = null;
        }
        if (bytes == null || !Arrays.equals(bytes, sent)) {
            return error("9002", "申报文件未生成或已被修改：" + fileName);
        }
        JSONObject gen = fileRequests.get(fileName);
        String lcslid = "LC" + gen.getString("date") + gen.getString("batch") + String.format("%04d", flows.size() + 1);
        JSONObject flow = new JSONObject(true);
        flow.put("lcslid", lcslid);
        flow.put("fileName", fileName);
        flow.put("declarationType", req.getString("declarationType"));
        flow.put("date", gen.getString("date"));
        flow.put("batch", gen.getString("batch"));
        flow.put("data", gen.getJSONObject("data"));
        flow.put("pushed", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        flows.add(flow);
        JSONObject r = new JSONObject(true);
        r.put("lcslid", lcslid);
        return r;
    }

    private JSONArray status(JSONObject req) {
        JSONArray out = new JSONArray();
        for (JSONObject flow : flows) {
            if (!flow.getString("lcslid").equals(req.getString("flowId"))) {
                continue;
            }
            JSONObject tables = flow.getJSONObject("data") == null ? new JSONObject() : flow.getJSONObject("data");
            StringBuilder rows = new StringBuilder();
            for (String table : new TreeMap<>(tables).keySet()) {
                rows.append(rows.length() == 0 ? "" : "，").append(table).append(" ").append(tables.getJSONArray(table).size()).append(" 条");
            }
            JSONObject s = new JSONObject(true);
            s.put("lcslid", flow.getString("lcslid"));
            s.put("lcName", flow.getString("declarationType") + " 申报");
            s.put("filename", flow.getString("fileName"));
            s.put("sbYm", flow.getString("date"));
            s.put("sbPc", flow.getString("batch"));
            s.put("maildate", flow.getString("pushed"));
            s.put("shFlag", "0");
            s.put("condz", 1);
            s.put("body", "申报文件 " + flow.getString("fileName") + " 已受理（" + rows + "）");
            out.add(s);
        }
        return out;
    }

    private JSONObject audit(JSONObject req) {
        JSONObject r = new JSONObject(true);
        for (JSONObject flow : flows) {
            if (!flow.getString("date").equals(req.getString("date")) || !flow.getString("batch").equals(req.getString("no"))) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            String field = data.getString("amountField");
            JSONObject tables = flow.getJSONObject("data");
            JSONArray rows = tables == null ? null : tables.getJSONArray("mtsTssb");
            for (int i = 0; field != null && rows != null && i < rows.size(); i++) {
                Object v = rows.getJSONObject(i).get(field);
                if (v != null && !String.valueOf(v).trim().isEmpty()) {
                    sum = sum.add(new BigDecimal(String.valueOf(v).trim()));
                }
            }
            r.put("lcslid", flow.getString("lcslid"));
            r.put("lchjDm", "01");
            r.put("lchjmc", "受理");
            r.put("lcztMc", "已受理");
            r.put("slzzstse", sum.toPlainString());
        }
        return r;
    }

    private JSONObject rates(JSONObject req) {
        List<String> codes = req.getString("code") == null ? new ArrayList<>() : Arrays.asList(req.getString("code").split(","));
        JSONArray records = new JSONArray();
        JSONArray rates = data.getJSONArray("rates");
        for (int i = 0; rates != null && i < rates.size(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            if (codes.contains(rate.getString("spdm"))) {
                records.add(rate);
            }
        }
        JSONObject r = new JSONObject(true);
        r.put("records", records);
        r.put("total", records.size());
        return r;
    }

    // ---- 电子税务局登录 ----

    private JSONObject login(JSONObject req) {
        String step = String.valueOf(req.getString("stepName"));
        switch (step) {
            case "login": {
                loginAccount = null;
                passwordChecked = false;
                smsSent = false;
                JSONArray accounts = data.getJSONArray("accounts");
                for (int i = 0; accounts != null && i < accounts.size(); i++) {
                    JSONObject a = accounts.getJSONObject(i);
                    if (a.getString("account").equals(req.getString("account"))
                            && a.getString("password").equals(req.getString("password"))) {
                        loginAccount = a;
                        passwordChecked = true;
                        return step("1");
                    }
                }
                return error("9002", "账号或密码错误");
            }
            case "send_sms":
                if (!passwordChecked) {
                    return error("9002", "请先输入账号密码登录");
                }
                // No message is sent. The code sms_login expects is the account's fixed smsCode
                // from the data, where the tax bureau texts a fresh code to the phone.
                smsSent = true;
                return step("3");
            case "sms_login": {
                if (!smsSent || !loginAccount.getString("smsCode").equals(req.getString("smsCode"))) {
                    return error("9002", "短信验证码错误");
                }
                List<String> roles = strings(loginAccount.getJSONArray("roles"));
                if (roles.size() == 1) {
                    loginType = "password:" + roles.get(0);
                    return step("0");
                }
                JSONObject r = step("2");
                JSONArray relation = new JSONArray();
                for (String role : roles) {
                    JSONObject rel = new JSONObject(true);
                    rel.put("zrrlx", role);
                    relation.add(rel);
                }
                r.put("relation", relation);
                return r;
            }
            case "select_role":
                if (!smsSent || !strings(loginAccount.getJSONArray("roles")).contains(req.getString("role"))) {
                    return error("9002", "身份类型不可选：" + req.getString("role"));
                }
                loginType = "password:" + req.getString("role");
                return step("0");
            default:
                return error("9002", "参数异常：未知步骤 " + step);
        }
    }

    private JSONObject qrcode(JSONObject req) {
        if ("create_qrcode".equals(req.getString("stepName"))) {
            qrToken = Long.toHexString(System.nanoTime()) + data.getString("creditCode");
            JSONObject r = new JSONObject(true);
            r.put("qrImage", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(qrToken)));
            return r;
        }
        if ("verify_qrcode".equals(req.getString("stepName"))) {
            if (qrToken != null && data.getBooleanValue("qrScanned")) {
                loginType = "qrcode";
                return step("0");
            }
            return step("1");
        }
        return error("9002", "参数异常：未知步骤 " + req.getString("stepName"));
    }

    private JSONObject loginStatus(JSONObject req) {
        if (loginType == null) {
            return error("3000", "电局登录失效");
        }
        JSONObject r = new JSONObject(true);
        r.put("code", "0000");
        r.put("login_type", loginType);
        r.put("scope", req.getString("scope"));
        return r;
    }

    /** A 21x21 module picture of the token's digest, 8 pixels a module. */
    private static byte[] png(String token) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            BufferedImage img = new BufferedImage(21 * 8, 21 * 8, BufferedImage.TYPE_BYTE_BINARY);
            for (int m = 0; m < 21 * 21; m++) {
                // The modules come straight from the digest's bits, with no finder patterns or
                // error correction, so the picture only looks like a QR code and a scanner cannot
                // read it. Scanning is stood in for by the qrScanned flag that verify_qrcode
                // reads.
                boolean dark = ((digest[(m / 8) % digest.length] >> (m % 8)) & 1) == 1;
                for (int y = 0; y < 8; y++) {
                    for (int x = 0; x < 8; x++) {
                        img.setRGB((m % 21) * 8 + x, (m / 21) * 8 + y, dark ? 0x000000 : 0xFFFFFF);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- 报文 ----

    private boolean verify(JSONObject envelope) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(data.getString("publicKey")))));
            s.update(signatureContent(envelope).getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(envelope.getString("sign")));
        } catch (Exception e) {
            return false;
        }
    }

    /** The signed text: content, signType and timestamp as key=value, by key, joined with "&". */
    private static String signatureContent(JSONObject envelope) {
        StringBuilder sb = new StringBuilder();
        for (String key : new String[] {"content", "signType", "timestamp"}) {
            sb.append(sb.length() == 0 ? "" : "&").append(key).append('=').append(envelope.getString(key));
        }
        return sb.toString();
    }

    private static String crypt(int mode, String key, String text) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(c.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** The answer: {code "0000", message, content: Base64(3DES(result)), signType, timestamp, sign}. */
    private JSONObject encrypted(Object result) {
        String key = data.getString("responseKey3des") != null ? data.getString("responseKey3des") : data.getString("key3des");
        JSONObject r = new JSONObject(true);
        r.put("code", "0000");
        r.put("message", "成功");
        try {
            r.put("content", crypt(Cipher.ENCRYPT_MODE, key, JSON.toJSONString(result)));
            r.put("signType", "RSA");
            r.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(keyPair.getPrivate());
            s.update(signatureContent(r).getBytes(StandardCharsets.UTF_8));
            r.put("sign", Base64.getEncoder().encodeToString(s.sign()));
        } catch (Exception e) {
            return fail("9999", "服务处理异常：" + e);
        }
        return r;
    }

    private static JSONObject step(String code) {
        JSONObject r = new JSONObject(true);
        r.put("stepCode", code);
        return r;
    }

    /** A business error inside the encrypted answer. */
    private static JSONObject error(String code, String message) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("message", message);
        return r;
    }

    /** A gateway error: no content. */
    private static JSONObject fail(String code, String message) {
        return error(code, message);
    }

    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }
}
