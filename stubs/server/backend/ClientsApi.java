// Stand-in of the app's backend: the clients of a club (apiUsers.php), their managers, the client register and update
// scripts (aws_sdk/aws-php-sample) and the photos they store (users/), the plans a teacher may open (api.php), the
// task types (apiTasks.php) and the anamnesis (apiAnamnese.php).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers request handlers on the given Backend, keyed by script path and action, and answers
 * each one from the tables of the Backend's shared Store. The client-list, autocomplete, plan and
 * anamnesis handlers build their replies by joining rows across those tables. The manager-update,
 * register, update and questionnaire handlers add or change rows in those same tables, so later
 * reads see the changes. Register and update forms are read by the form helper, which splits a
 * multipart body on the boundary taken from its first line and keeps any file part as raw bytes;
 * that photo is stored Base64-encoded and decoded again when a users/ path is requested.
 */
class ClientsApi {
    static void register(Backend b) {
        Store s = b.store;
        b.on("apiUsers.php", "getAllUsersOfEmployeesAppsNew", r -> {
            String gym = gymId(s, r.p("gymName"));
            JsonArray areas = s.table("managerAreas");
            List<String> areaNames = new ArrayList<>();
            for (JsonElement a : areas) areaNames.add(a.getAsJsonObject().get("descricao").getAsString());
            List<JsonObject> users = new ArrayList<>();
            for (JsonObject c : clientsOf(s, gym)) {
                JsonObject u = new JsonObject();
                boolean mine = r.employee.equals(text(c, "gestor"));
                u.addProperty("nome", c.get("nome").getAsString());
                u.addProperty("numSocio", c.get("numSocio").getAsInt());
                u.addProperty("dataIncricao", text(c, "dataIncricao"));
                u.addProperty("email", text(c, "email"));
                u.addProperty("dataDeNascimento", text(c, "dataDeNascimento"));
                u.addProperty("sexo", text(c, "sexo"));
                u.addProperty("ratio", c.has("ratio") ? c.get("ratio").getAsInt() : 7);
                String last = c.has("ultimaEntrada") ? c.get("ultimaEntrada").getAsString() : text(c, "dataIncricao");
                u.addProperty("countDays", last.isEmpty() ? 0 : ChronoUnit.DAYS.between(LocalDate.parse(last), LocalDate.now()));
                // The backend's JSON nulls: the stand-in's Gson leaves null members out, so they go as the text the app reads from them
                u.addProperty("nickname", String.valueOf(nickname(s, text(c, "gestor"))));
                u.addProperty("codRegisto", text(c, "codRegisto"));
                u.addProperty("hasApp", c.has("hasApp") ? c.get("hasApp").getAsInt() : 0);
                u.addProperty("numeroTelemovel", text(c, "telemovel"));
                JsonObject plan = null;
                for (JsonObject p : s.where("trainingPlans", "fk_numSocio", c.get("numSocio").getAsString())) plan = p;
                u.addProperty("numEsquema", plan == null ? "null" : plan.get("numEsquema").getAsString());
                u.addProperty("id_planoTreino", plan == null ? "null" : plan.get("id_planoTreino").getAsString());
                JsonObject current = s.find("currentPlans", "numSocio", c.get("numSocio").getAsString());
                JsonObject toOpen = current == null ? null : s.find("trainingPlans", "id_planoTreino", current.get("id_planoTreino").getAsString());
                u.addProperty("numEsquemaToOpen", toOpen == null ? "null" : toOpen.get("numEsquema").getAsString());
                u.addProperty("id_planoTreinoToOpen", toOpen == null ? "null" : toOpen.get("id_planoTreino").getAsString());
                for (JsonElement a : areas) {
                    JsonObject area = a.getAsJsonObject();
                    String manager = null;
                    for (JsonObject m : s.where("clientManagers", "numSocio", c.get("numSocio").getAsString()))
                        if (m.get("idAreaResponsavel").getAsString().equals(area.get("idAreaResponsavel").getAsString())) manager = m.get("numFuncionario").getAsString();
                    if (r.employee.equals(manager)) mine = true;
                    u.addProperty(area.get("descricao").getAsString(), manager == null ? "-" : nickname(s, manager));
                }
                u.addProperty("pertenceMinhaCarteira", mine ? 1 : 0);
                users.add(u);
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("canUpdateManagers", contains(s.table("clientManagersEditors"), r.employee) ? 1 : 0);
            answer.put("getAllUsersOfEmployeesApps", users);
            answer.put("spinnerItems", areaNames);
            answer.put("managerTypesAndIds", areas);
            answer.put("getAllInquiryTypesByTypeOfEvaluation", s.table("inquiryTypes"));
            return answer;
        });
        b.on("apiUsers.php", "getAllEmployeesOfGym", r -> {
            String gym = gymId(s, r.p("gymName"));
            List<JsonObject> employees = new ArrayList<>();
            for (JsonObject e : s.where("employees", e -> contains(e.getAsJsonArray("gyms"), gym))) {
                JsonObject row = new JsonObject();
                row.addProperty("numFuncionario", e.get("numFuncionario").getAsString());
                row.addProperty("nickname", e.get("nickname").getAsString());
                employees.add(row);
            }
            return Map.of("successGetAllEmployeesOfGym", "1", "getAllEmployeesOfGym", employees);
        });
        b.on("apiUsers.php", "updateClientsResponsables", r -> {
            String area = r.p("fk_idAreaResponsavel"), employee = r.p("numFuncionarioResponsavel");
            if (!contains(s.table("clientManagersEditors"), r.employee))
                return Map.of("successUpdateClientsResponsables", 0, "title", "Sem permissão", "message", "Não podes mudar os gestores dos clientes.");
            for (JsonElement socio : r.json.getAsJsonArray("socios")) {
                JsonObject row = null;
                for (JsonObject m : s.where("clientManagers", "numSocio", socio.getAsString()))
                    if (m.get("idAreaResponsavel").getAsString().equals(area)) row = m;
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("numSocio", socio.getAsString());
                    row.addProperty("idAreaResponsavel", Integer.parseInt(area));
                    s.table("clientManagers").add(row);
                }
                row.addProperty("numFuncionario", employee);
                row.addProperty("numFuncionarioAtribuidor", r.p("numFuncionarioAtribuidor"));
            }
            return Map.of("successUpdateClientsResponsables", 1, "title", "Gestor atualizado", "message", "O cliente passou a ter " + nickname(s, employee) + " como gestor.");
        });
        b.on("apiUsers.php", "getAutoCompleteUserData", r -> {
            String gym = r.p("fk_idGinasio"), term = plain(r.p("name"));
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : clientsOf(s, gym))
                if (plain(c.get("nome").getAsString()).contains(term)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("numSocio", c.get("numSocio").getAsInt());
                    row.addProperty("nome", c.get("nome").getAsString());
                    row.addProperty("status", c.has("status") ? c.get("status").getAsString() : "Ativo");
                    found.add(row);
                }
            int offset = Integer.parseInt(r.p("pageOffset")), size = Integer.parseInt(r.p("pageSize"));
            return Map.of("successGetAutoComplete", 1, "getAutoComplete", found.subList(Math.min(offset, found.size()), Math.min(offset + size, found.size())));
        });
        // Register and update of a client: a form, multipart when a photo comes with it; no token
        b.open("aws_sdk/aws-php-sample/sample_upload_mobile.php", "", r -> {
            Map<String, Object> form = form(r);
            if (s.find("clients", "numSocio", (String) form.get("num")) != null) return Map.of("success", "3");
            JsonObject c = new JsonObject();
            c.addProperty("numSocio", (String) form.get("num"));
            s.table("clients").add(c);
            save(s, c, form);
            return Map.of("success", "2");
        });
        b.open("aws_sdk/aws-php-sample/sample_update_user_mobile.php", "", r -> {
            Map<String, Object> form = form(r);
            JsonObject c = s.find("clients", "numSocio", (String) form.get("num"));
            if (c == null) return Map.of("success", "4");
            save(s, c, form);
            return Map.of("success", "6");
        });
        // The client photos host (users/<numSocio>.jpg): the photo stored with the client
        b.open("users/*", "", r -> {
            JsonObject photo = s.find("clientPhotos", "numSocio", r.path.replaceAll(".*/|\\.jpg$", ""));
            if (photo == null) return Map.of("status", 404);
            return Base64.getDecoder().decode(photo.get("data").getAsString());
        });
        b.on("api.php", "getAllTrainingPlanThatProfCanOpen", r -> {
            List<JsonObject> plans = new ArrayList<>();
            for (JsonObject p : s.where("trainingPlans", "fk_numSocio", r.p("numSocio"))) {
                JsonObject row = new JsonObject();
                row.addProperty("id_planoTreino", p.get("id_planoTreino").getAsInt());
                row.addProperty("descricao", p.get("numEsquema").getAsString() + "º esquema (" + p.get("inicio").getAsString() + ")");
                plans.add(row);
            }
            return Map.of("successGetAllTrainingPlanThatProfCanOpen", 1, "getAllTrainingPlanThatProfCanOpen", plans);
        });
        b.on("apiTasks.php", "getAllTaskTypeByEmployee", r -> {
            List<JsonObject> types = new ArrayList<>();
            for (JsonObject t : s.where("taskTypes", t -> contains(t.getAsJsonArray("gyms"), r.p("fk_idGinasio")))) {
                JsonObject row = t.deepCopy();
                row.remove("gyms");
                row.remove("creators");
                row.addProperty("podeCriar", contains(t.getAsJsonArray("creators"), r.p("numFuncionario")) ? 1 : 0);
                types.add(row);
            }
            return Map.of("successGetAllTaskTypeByEmployee", 1, "getAllTaskTypeByEmployee", types);
        });
        b.on("apiAnamnese.php", "getAnamneseAnswersClient", r -> {
            JsonObject c = s.find("clients", "numSocio", r.p("fk_numSocio"));
            JsonObject inquiry = s.find("anamneseInquiries", "fk_numSocio", r.p("fk_numSocio"));
            int id = inquiry == null ? 0 : inquiry.get("idAnamneseQuestionarioClientes").getAsInt();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.table("anamneseSlots")) {
                JsonObject slot = e.getAsJsonObject();
                JsonObject question = s.find("anamneseQuestions", "idAnamnesePerguntas", slot.get("fk_idAnamnesePerguntas").getAsString());
                JsonObject row = new JsonObject();
                row.addProperty("idAnamnesePerguntas", question.get("idAnamnesePerguntas").getAsInt());
                row.addProperty("fk_idTipoPergunta", slot.get("fk_idTipoPergunta").getAsInt());
                row.addProperty("fk_idTipoAnamnese", question.get("fk_idTipoAnamnese").getAsInt());
                row.addProperty("sexo", question.get("sexo").getAsInt());
                row.addProperty("idAnamneseRespostas", slot.get("idAnamneseRespostas").getAsInt());
                row.addProperty("pergunta", question.get("pergunta").getAsString());
                row.addProperty("placeHolder", text(slot, "placeHolder"));
                String answer = "";
                for (JsonObject a : s.where("anamneseAnswers", "fk_idAnamneseQuestionarioClientes", String.valueOf(id)))
                    if (a.get("idAnamneseRespostas").getAsString().equals(slot.get("idAnamneseRespostas").getAsString())) answer = a.get("resposta").getAsString();
                row.addProperty("resposta", answer);
                rows.add(row);
            }
            return Map.of("successGetAnamneseAnswersClient", 1, "sexo", text(c, "sexo"), "dataDeNascimento", text(c, "dataDeNascimento"),
                    "idAnamneseQuestionarioClientes", id, "getAnamneseTypes", s.table("anamneseTypes"), "getAllAnswers", rows);
        });
        b.on("apiAnamnese.php", "getRiskStratificationData", r -> {
            JsonObject risk = s.find("anamneseRisk", "fk_numSocio", r.p("fk_numSocio"));
            return Map.of("successGetRiskStratificationData", 1, "getRiskStratificationData", risk == null ? new JsonArray() : risk);
        });
        b.on("apiAnamnese.php", "createAnamneseInquiry", r -> {
            JsonObject inquiry = new JsonObject();
            inquiry.addProperty("idAnamneseQuestionarioClientes", s.nextId("anamneseInquiries", "idAnamneseQuestionarioClientes"));
            inquiry.addProperty("fk_numSocio", r.p("fk_numSocio"));
            inquiry.addProperty("numFuncionario", r.p("numFuncionario"));
            s.table("anamneseInquiries").add(inquiry);
            saveAnamnese(s, r, inquiry.get("idAnamneseQuestionarioClientes").getAsString());
            return Map.of("successCreateAnamneseInquiry", 1);
        });
        b.on("apiAnamnese.php", "updateAnamneseInquiry", r -> {
            saveAnamnese(s, r, r.p("idAnamneseQuestionarioClientes"));
            return Map.of("successUpdateAnamneseInquiry", 1);
        });
    }

    /** The answers (one per slot) and the risk data of a questionnaire, replacing what it held. */
    private static void saveAnamnese(Store s, Backend.Req r, String inquiry) {
        for (JsonElement e : r.json.getAsJsonArray("anamneseData")) {
            JsonObject given = e.getAsJsonObject(), row = null;
            for (JsonObject a : s.where("anamneseAnswers", "fk_idAnamneseQuestionarioClientes", inquiry))
                if (a.get("idAnamneseRespostas").getAsString().equals(given.get("idAnamneseRespostas").getAsString())) row = a;
            if (row == null) {
                row = new JsonObject();
                row.addProperty("fk_idAnamneseQuestionarioClientes", inquiry);
                row.addProperty("idAnamneseRespostas", given.get("idAnamneseRespostas").getAsInt());
                s.table("anamneseAnswers").add(row);
            }
            row.addProperty("resposta", given.get("resposta").getAsString());
        }
        JsonObject risk = r.json.getAsJsonObject("riskData").deepCopy();
        risk.addProperty("fk_numSocio", r.p("fk_numSocio"));
        s.table("anamneseRisk").remove(s.find("anamneseRisk", "fk_numSocio", r.p("fk_numSocio")) == null ? new JsonObject() : s.find("anamneseRisk", "fk_numSocio", r.p("fk_numSocio")));
        s.table("anamneseRisk").add(risk);
    }

    private static void save(Store s, JsonObject c, Map<String, Object> form) {
        c.addProperty("nome", (String) form.get("nome"));
        c.addProperty("email", (String) form.get("email"));
        c.addProperty("dataIncricao", (String) form.get("data_inscricao"));
        c.addProperty("dataDeNascimento", (String) form.get("data_nascimento"));
        c.addProperty("sexo", (String) form.get("sexo"));
        if (form.get("image_source") instanceof byte[]) {
            JsonObject photo = new JsonObject();
            photo.addProperty("numSocio", c.get("numSocio").getAsString());
            photo.addProperty("bytes", ((byte[]) form.get("image_source")).length);
            photo.addProperty("data", Base64.getEncoder().encodeToString((byte[]) form.get("image_source")));
            s.table("clientPhotos").remove(s.find("clientPhotos", "numSocio", c.get("numSocio").getAsString()) == null ? new JsonObject() : s.find("clientPhotos", "numSocio", c.get("numSocio").getAsString()));
            s.table("clientPhotos").add(photo);
        }
    }

    /** The fields of a url-encoded or multipart form; a file part comes as its bytes. */
    private static Map<String, Object> form(Backend.Req r) {
        Map<String, Object> fields = new HashMap<>(r.form);
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("--")) return fields;
        String boundary = text.substring(0, text.indexOf("\r\n"));
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            String value = part.substring(head + 4, part.length() - 2);
            if (headers.contains("filename=")) fields.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            else fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The clients of a club, and those not yet placed in any (registered from the app). */
    private static List<JsonObject> clientsOf(Store s, String gym) {
        return s.where("clients", c -> !c.has("fk_idGinasio") || c.get("fk_idGinasio").getAsString().equals(gym));
    }

    private static String gymId(Store s, String gymName) {
        JsonObject gym = s.find("gyms", "descricao", gymName);
        return gym == null ? "" : gym.get("idGinasio").getAsString();
    }

    private static String nickname(Store s, String numFuncionario) {
        JsonObject e = numFuncionario == null ? null : s.find("employees", "numFuncionario", numFuncionario);
        return e == null ? null : e.get("nickname").getAsString();
    }

    static boolean contains(JsonArray values, String value) {
        for (JsonElement v : values) if (v.getAsString().equals(value)) return true;
        return false;
    }

    static String text(JsonObject row, String key) {
        return row == null || !row.has(key) || row.get(key).isJsonNull() ? "" : row.get(key).getAsString();
    }

    /** "1" when the client has the app; "0" otherwise, also for a client registered at the desk (no hasApp) or none. */
    static String hasApp(JsonObject client) {
        return text(client, "hasApp").equals("1") ? "1" : "0";
    }

    private static String plain(String text) {
        return Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }
}
