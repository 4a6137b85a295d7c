// Stand-in of the backend's apiPhysicalEvaluation.php, apiGoals.php, apiInquiries.php, the body-image methods of
// apiUsers.php, the picture upload (aws_sdk/aws-php-sample/sample.php), the images host, the chart pages and the
// inquiry pages (closeInquiryForm/, checkInquiryReponses/).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PhyEvalApi {
    /** The three kinds of test: the name in the answer keys, and the arrays the app reads and sends. */
    private static final String[][] TESTS = {{"Cardio", "getCardioExams", "cardioAnswers"},
            {"Carga", "getWeightExams", "weightAnswers"}, {"Flexibilidade", "getStretchExams", "stretchAnswers"}};

    static void register(Backend b) {
        Store s = b.store;
        String api = "apiPhysicalEvaluation.php";
        b.on(api, "getAllPhysicalEvaluations", r -> {
            JsonArray rows = new JsonArray();
            for (JsonObject e : evaluations(s, r.p("numSocio"))) {
                JsonObject row = e.deepCopy();
                row.remove("fk_numSocio");
                row.addProperty("nickname", nickname(s, e.get("fk_numFuncionario").getAsString()));
                rows.add(row);
            }
            return Map.of("successGetAllPhysicalEvaluations", 1, "sexo", sex(s, r.p("numSocio")), "getAllPhysicalEvaluations", rows);
        });
        b.on(api, "getPhysicalEvaluationToCreateMobile", r -> form(s, r, null, "successGetPhysicalEvaluationToCreateMobile"));
        b.on(api, "getPhysicalEvaluationToUpdateMobile", r -> form(s, r, r.p("fk_idAvaliacaoFisica"), "successGetPhysicalEvaluationToUpdateMobile"));
        b.on(api, "createPhysicalEvaluation", r -> {
            JsonObject e = new JsonObject();
            e.addProperty("idAvaliacaoFisica", s.nextId("evaluations", "idAvaliacaoFisica"));
            e.addProperty("fk_numSocio", r.p("fk_numSocio"));
            e.addProperty("dataRegisto", r.p("dataRegisto") != null ? r.p("dataRegisto") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            s.table("evaluations").add(e);
            save(s, r.json, e);
            return Map.of("successCreatePhysicalEvaluation", 1);
        });
        b.on(api, "updatePhysicalEvaluation", r -> {
            JsonObject e = s.find("evaluations", "idAvaliacaoFisica", r.p("idAvaliacaoFisica"));
            if (e == null) return Map.of("successUpdatePhysicalEvaluation", 0);
            if (r.p("dataRegisto") != null) e.addProperty("dataRegisto", r.p("dataRegisto"));
            save(s, r.json, e);
            return Map.of("successUpdatePhysicalEvaluation", 1);
        });
        b.on(api, "deletePhysicalEvaluation", r -> {
            JsonObject e = s.find("evaluations", "idAvaliacaoFisica", r.p("idAvaliacaoFisica"));
            if (e == null) return Map.of("successDeletePhysicalEvaluation", "0");
            s.table("evaluations").remove(e);
            s.where("evalAnswers", "fk_idAvaliacaoFisica", r.p("idAvaliacaoFisica")).forEach(s.table("evalAnswers")::remove);
            return Map.of("successDeletePhysicalEvaluation", "1");
        });
        b.on(api, "getPhysicalEvaluationsEmployeesApp", r -> {
            JsonArray dates = new JsonArray();
            for (JsonObject e : evaluations(s, r.p("numSocio"))) {
                JsonObject date = new JsonObject();
                date.add("dataRegisto", e.get("dataRegisto"));
                date.add("idAvaliacaoFisica", e.get("idAvaliacaoFisica"));
                dates.add(date);
            }
            JsonArray groups = new JsonArray();
            for (JsonElement g : s.table("evalGroups")) {
                JsonObject group = new JsonObject();
                for (String key : new String[]{"chartIndex", "idGrupoAvaliacaoFisica", "descricao"}) group.add(key, g.getAsJsonObject().get(key));
                groups.add(group);
            }
            return Map.of("successGetPhysicalEvaluationsTypesAndDatesMobile", 1, "getPhysicalEvaluationsDatesOfClient", dates, "getPhysicalEvaluationsTypes", groups);
        });
        // The chart page of a group: its answers in the two evaluations compared
        b.on("charts/barChart/indexEvaluationMobile.php", "", r -> {
            JsonObject group = s.find("evalGroups", "idGrupoAvaliacaoFisica", r.p("fk_idGrupoAvaliacaoFisica"));
            StringBuilder html = new StringBuilder("<html><body><h3>" + group.get("descricao").getAsString() + "</h3><table><tr><th></th>");
            for (String id : new String[]{r.p("idAvaliacaoFisica1"), r.p("idAvaliacaoFisica2")})
                html.append("<th>").append(s.find("evaluations", "idAvaliacaoFisica", id).get("dataRegisto").getAsString()).append("</th>");
            // A row per variable, and per measure of a test (answered under the test's kind)
            List<String[]> rows = new ArrayList<>();
            for (JsonObject v : s.where("evalVariables", "fk_idGrupoAvaliacaoFisica", r.p("fk_idGrupoAvaliacaoFisica"))) {
                if (!v.has("test")) rows.add(new String[]{v.get("descricao").getAsString(), "", v.get("idVariaveisAvaliacaoFisica").getAsString()});
                else for (JsonObject t : s.where("evalTestVariables", "fk_idVariaveisAvaliacaoFisica", v.get("idVariaveisAvaliacaoFisica").getAsString()))
                    rows.add(new String[]{v.get("descricao").getAsString() + " - " + t.get("descricaoVariavel").getAsString(), v.get("test").getAsString(), t.get("idVariaveisTestes").getAsString()});
            }
            for (String[] v : rows) {
                html.append("<tr><td>").append(v[0]).append("</td>");
                for (String id : new String[]{r.p("idAvaliacaoFisica1"), r.p("idAvaliacaoFisica2")}) {
                    JsonObject answer = answer(s, id, v[1], v[2]);
                    html.append("<td>").append(answer == null ? "-" : answer.get("resposta").getAsString()).append("</td>");
                }
                html.append("</tr>");
            }
            return html.append("</table></body></html>").toString();
        });
        // The chart page of a goal: the client's values of its variable over the dates asked, against the goal
        b.on("charts/lineChart/indexGoalRealValueMobile.php", "", r -> {
            JsonObject goal = s.find("evalGoals", "idMetas", r.p("fk_idMetas"));
            String variable = goal.get("fk_idVariaveisAvaliacaoFisica").getAsString();
            String unit = s.find("evalVariables", "idVariaveisAvaliacaoFisica", variable).get("abreviaturaUnidade").getAsString();
            StringBuilder html = new StringBuilder("<html><body><h3>" + goal.get("nomeMeta").getAsString() + "</h3><p>Meta: "
                    + goal.get("valorMeta").getAsString() + " " + goal.get("abreviaturaMeta").getAsString() + "</p><table>");
            String reached = "-";
            List<JsonObject> all = evaluations(s, r.p("fk_numSocio"));
            for (int i = all.size() - 1; i >= 0; i--) {
                String date = all.get(i).get("dataRegisto").getAsString().substring(0, 10);
                JsonObject answer = answer(s, all.get(i).get("idAvaliacaoFisica").getAsString(), "", variable);
                if (answer == null || date.compareTo(r.p("dataInicio")) < 0 || date.compareTo(r.p("dataLimite")) > 0) continue;
                reached = answer.get("resposta").getAsString() + " " + unit;
                html.append("<tr><td>").append(date).append("</td><td>").append(reached).append("</td></tr>");
            }
            return html.append("</table><p>Valor atingido: ").append(reached).append("</p></body></html>").toString();
        });
        b.on("apiUsers.php", "getLastPhysicConditionEvaluation", r -> {
            JsonArray rows = new JsonArray();
            List<JsonObject> all = evaluations(s, r.p("numSocio"));
            if (!all.isEmpty()) {
                JsonObject row = new JsonObject();
                row.add("data_registo", all.get(0).get("dataRegisto"));
                row.add("outras_atividades_recomendadas", all.get(0).get("recomendacoes"));
                row.add("notas", all.get(0).get("notas"));
                rows.add(row);
            }
            return Map.of("getLastPhysicConditionEvaluation", rows);
        });
        b.on("apiGoals.php", "getClientPhysicalEvaluationGoalsMobile", r -> {
            JsonArray goals = new JsonArray();
            for (JsonObject g : s.where("evalGoals", "fk_numSocio", r.p("numSocio"))) {
                String variable = g.get("fk_idVariaveisAvaliacaoFisica").getAsString();
                JsonObject goal = g.deepCopy();
                goal.addProperty("abreviatura", s.find("evalVariables", "idVariaveisAvaliacaoFisica", variable).get("abreviaturaUnidade").getAsString());
                goal.addProperty("valorAtualCliente", "");
                for (JsonObject e : evaluations(s, r.p("numSocio"))) {
                    JsonObject answer = answer(s, e.get("idAvaliacaoFisica").getAsString(), "", variable);
                    if (answer != null) {
                        goal.add("valorAtualCliente", answer.get("resposta"));
                        break;
                    }
                }
                goals.add(goal);
            }
            return Map.of("successGetClientPhysicalEvaluationGoalsMobile", goals.size() > 0 ? 1 : 0, "getClientGoalsMobile", goals);
        });
        b.on("apiInquiries.php", "getEvaluationInquiries", r -> {
            List<JsonObject> all = s.where("inquiries", q -> q.get("fk_numSocio").getAsString().equals(r.p("fk_numSocio"))
                    && q.get("fk_idTipoQuestionario").getAsString().equals(r.p("fk_idTipoQuestionario")));
            all.sort(Comparator.comparing((JsonObject q) -> q.get("dataRegisto").getAsString()).reversed());
            JsonArray rows = new JsonArray();
            for (JsonObject q : all) {
                JsonObject row = q.deepCopy();
                row.addProperty("nickname", nickname(s, q.get("numFuncionario").getAsString()));
                rows.add(row);
            }
            return Map.of("successGetEvaluationInquiries", 1, "sexo", sex(s, r.p("fk_numSocio")), "getEvaluationInquiries", rows);
        });
        b.on("apiInquiries.php", "deleteClientInquiry", r -> {
            JsonObject q = s.find("inquiries", "idQuestionarios", r.p("idQuestionarios"));
            if (q == null || !q.get("fk_numSocio").getAsString().equals(r.p("fk_numSocio")))
                return Map.of("successDeleteClientInquiry", 0, "message", "O questionário já não existe.");
            s.table("inquiries").remove(q);
            return Map.of("successDeleteClientInquiry", 1);
        });
        // The inquiry form: the questions of the inquiry type; sent, it stores the answers (in a new inquiry, or in the
        // given one with updateInquiry=1) and tells the app "id##message" on the console
        b.open("closeInquiryForm/", "", r -> {
            if (!r.p("numFuncionario").equals(b.employeeOf(r.p("token")))) return TasksApi.page("console.log('-2##A sessão expirou. Volte a abrir o questionário.');", "");
            List<JsonObject> questions = s.where("inquiryQuestions", "fk_idTipoQuestionario", r.p("idTipoQuestionario"));
            if (!r.form.isEmpty()) {
                for (JsonObject q : questions)
                    if (r.form.getOrDefault("resposta" + q.get("idPerguntas").getAsString(), "").isBlank())
                        return TasksApi.page("console.log('2##Responda a todas as perguntas.');", "");
                JsonObject inquiry = "1".equals(r.p("updateInquiry")) ? s.find("inquiries", "idQuestionarios", r.p("idQuestionarios")) : null;
                if (inquiry == null) {
                    inquiry = new JsonObject();
                    inquiry.addProperty("idQuestionarios", s.nextId("inquiries", "idQuestionarios"));
                    inquiry.addProperty("fk_numSocio", r.p("numSocio"));
                    inquiry.addProperty("fk_idTipoQuestionario", Integer.parseInt(r.p("idTipoQuestionario")));
                    inquiry.addProperty("dataRegisto", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    inquiry.addProperty("numFuncionario", r.p("numFuncionario"));
                    s.table("inquiries").add(inquiry);
                }
                String id = inquiry.get("idQuestionarios").getAsString();
                s.where("inquiryAnswers", "fk_idQuestionarios", id).forEach(s.table("inquiryAnswers")::remove);
                for (JsonObject q : questions) {
                    JsonObject a = new JsonObject();
                    a.addProperty("fk_idQuestionarios", Integer.parseInt(id));
                    a.add("fk_idPerguntas", q.get("idPerguntas"));
                    a.addProperty("resposta", r.form.get("resposta" + q.get("idPerguntas").getAsString()));
                    s.table("inquiryAnswers").add(a);
                }
                return TasksApi.page("console.log('1##Questionário guardado.');", "");
            }
            StringBuilder form = new StringBuilder("<h3>" + ClientsApi.text(s.find("inquiryTypes", "idTipoQuestionario", r.p("idTipoQuestionario")), "descricao") + "</h3><form method='post'>");
            for (JsonObject q : questions) {
                String answer = r.p("idQuestionarios") == null ? "" : inquiryAnswer(s, r.p("idQuestionarios"), q.get("idPerguntas").getAsString());
                form.append("<p>").append(q.get("pergunta").getAsString()).append("<br><input name='resposta").append(q.get("idPerguntas").getAsString())
                        .append("' value='").append(escape(answer)).append("'></p>");
            }
            return TasksApi.page("", form.append("<button type='submit'>Guardar</button></form>").toString());
        });
        // The answers of the inquiry filled in for a task
        b.open("checkInquiryReponses/", "", r -> {
            if (b.employeeOf(r.p("token")) == null) return TasksApi.page("console.log('-2##A sessão expirou. Volte a abrir a tarefa.');", "");
            JsonObject inquiry = s.find("inquiries", "fk_idTarefas", r.p("idTarefas"));
            if (inquiry == null) return TasksApi.page("", "<p>Esta tarefa não tem respostas.</p>");
            StringBuilder html = new StringBuilder("<h3>" + ClientsApi.text(s.find("inquiryTypes", "idTipoQuestionario", inquiry.get("fk_idTipoQuestionario").getAsString()), "descricao")
                    + " - " + inquiry.get("dataRegisto").getAsString() + "</h3><table>");
            for (JsonObject q : s.where("inquiryQuestions", "fk_idTipoQuestionario", inquiry.get("fk_idTipoQuestionario").getAsString()))
                html.append("<tr><td>").append(q.get("pergunta").getAsString()).append("</td><td>")
                        .append(escape(inquiryAnswer(s, inquiry.get("idQuestionarios").getAsString(), q.get("idPerguntas").getAsString()))).append("</td></tr>");
            return TasksApi.page("", html.append("</table>").toString());
        });
        b.on("apiUsers.php", "getAllClientImagesOfBody", r -> {
            List<JsonObject> all = s.where("bodyImages", "numSocio", r.p("numSocio"));
            all.sort(Comparator.comparing((JsonObject i) -> i.get("data_registo").getAsString()));
            return Map.of("successGetAllClientImagesOfBody", 1, "getAllClientImagesOfBody", all);
        });
        b.on("apiUsers.php", "addClientImagesOfBody", r -> {
            JsonObject images = r.json.deepCopy();
            images.addProperty("numSocio", r.query.get("numSocio"));
            s.table("bodyImages").add(images);
            return Map.of("successAddClientImagesOfBody", 1);
        });
        b.on("aws_sdk/aws-php-sample/sample.php", "", r -> {
            JsonObject picture = new JsonObject();
            picture.addProperty("id", r.p("id"));
            picture.addProperty("data", Base64.getEncoder().encodeToString(r.body));
            s.table("pictures").add(picture);
            return Map.of("success", 1);
        });
        // The images host: the body-image pictures by name
        b.open("body_images.php", "", r -> {
            List<JsonObject> pictures = s.where("pictures", "id", r.p("id").replace(".jpg", ""));
            if (pictures.isEmpty()) return Map.of("status", 404);
            return Base64.getDecoder().decode(pictures.get(pictures.size() - 1).get("data").getAsString());
        });
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
    }

    /** An inquiry's answer to a question; "" when it has none. */
    private static String inquiryAnswer(Store s, String inquiry, String question) {
        for (JsonObject a : s.where("inquiryAnswers", "fk_idQuestionarios", inquiry))
            if (a.get("fk_idPerguntas").getAsString().equals(question)) return a.get("resposta").getAsString();
        return "";
    }

    /** A client's evaluations, newest first. */
    private static List<JsonObject> evaluations(Store s, String numSocio) {
        List<JsonObject> all = s.where("evaluations", "fk_numSocio", numSocio);
        all.sort(Comparator.comparing((JsonObject e) -> e.get("dataRegisto").getAsString()).reversed());
        return all;
    }

    private static String nickname(Store s, String numFuncionario) {
        JsonObject employee = s.find("employees", "numFuncionario", numFuncionario);
        return employee == null ? "" : employee.get("nickname").getAsString();
    }

    private static String sex(Store s, String numSocio) {
        JsonObject client = s.find("clients", "numSocio", numSocio);
        return client == null ? "" : client.get("sexo").getAsString();
    }

    private static JsonObject answer(Store s, String evaluation, String kind, String variable) {
        for (JsonObject a : s.where("evalAnswers", "fk_idAvaliacaoFisica", evaluation))
            if (a.get("kind").getAsString().equals(kind) && a.get("fk_idVariaveis").getAsString().equals(variable)) return a;
        return null;
    }

    /** The evaluation form: the catalogue, the employee's date permissions and, for an evaluation, its answers. */
    private static Map<String, Object> form(Store s, Backend.Req r, String evaluation, String success) {
        Map<String, Object> out = new HashMap<>();
        out.put(success, 1);
        JsonObject permission = s.find("evalPermissions", "numFuncionario", r.p("numFuncionario"));
        JsonObject dates = new JsonObject();
        for (String key : new String[]{"currentDatePermission", "nextDatePermission"})
            dates.addProperty(key, permission == null ? 0 : permission.get(key).getAsInt());
        out.put("datesPermission", dates);
        out.put("getAllPhysicalEvaluationTypes", s.table("evalTypes"));
        JsonArray groups = new JsonArray();
        for (JsonElement g : s.table("evalGroups")) {
            JsonObject group = g.getAsJsonObject().deepCopy();
            group.remove("chartIndex");
            groups.add(group);
        }
        out.put("getPhysicalEvaluationsTypes", groups);
        JsonArray variables = new JsonArray();
        Map<String, JsonArray> tests = new HashMap<>();
        for (String[] test : TESTS) tests.put(test[0], new JsonArray());
        for (JsonElement element : s.table("evalVariables")) {
            JsonObject v = element.getAsJsonObject();
            if (!v.has("test")) {
                JsonObject row = v.deepCopy();
                JsonObject answer = evaluation == null ? null : answer(s, evaluation, "", v.get("idVariaveisAvaliacaoFisica").getAsString());
                row.addProperty("idRespostasAvaliacaoFisica", answer == null ? 0 : answer.get("idRespostas").getAsInt());
                row.addProperty("resposta", answer == null ? unanswered(v) : answer.get("resposta").getAsString());
                variables.add(row);
                continue;
            }
            String kind = v.get("test").getAsString();
            for (JsonObject t : s.where("evalTestVariables", "fk_idVariaveisAvaliacaoFisica", v.get("idVariaveisAvaliacaoFisica").getAsString())) {
                JsonObject row = v.deepCopy();
                row.remove("test");
                row.remove("formula");
                row.remove("tag");
                row.add("abreviaturaUnidade", t.get("abreviaturaUnidade"));
                row.add("descricaoVariavel", t.get("descricaoVariavel"));
                row.add("idVariaveisTestes" + kind, t.get("idVariaveisTestes"));
                JsonObject answer = evaluation == null ? null : answer(s, evaluation, kind, t.get("idVariaveisTestes").getAsString());
                row.addProperty("idRespostasTestes" + kind, answer == null ? 0 : answer.get("idRespostas").getAsInt());
                row.addProperty("resposta", answer == null ? unanswered(v) : answer.get("resposta").getAsString());
                tests.get(kind).add(row);
            }
        }
        out.put("getAllPhysicalEvaluationsActiveVariables", variables);
        for (String[] test : TESTS) out.put(test[1], tests.get(test[0]));
        return out;
    }

    private static String unanswered(JsonObject variable) {
        return variable.get("tipoResposta").getAsString().equals("STRING") ? "-" : "0";
    }

    /** Writes the evaluation's fields and answers as the app sends them; answers it no longer sends are dropped. */
    private static void save(Store s, JsonObject sent, JsonObject e) {
        for (String key : new String[]{"fk_idTiposAvaliacaoFisica", "fk_numFuncionario", "observacoes", "recomendacoes", "notas", "proximaAvaliacao"})
            e.add(key, sent.get(key));
        String id = e.get("idAvaliacaoFisica").getAsString();
        Set<JsonObject> kept = new HashSet<>();
        List<String[]> arrays = new ArrayList<>();
        arrays.add(new String[]{"", "answers", "AvaliacaoFisica"});
        for (String[] test : TESTS) arrays.add(new String[]{test[0], test[2], "Testes" + test[0]});
        for (String[] array : arrays) {
            for (JsonElement element : sent.getAsJsonArray(array[1])) {
                JsonObject a = element.getAsJsonObject();
                String variable = a.get("fk_idVariaveis" + array[2]).getAsString();
                JsonObject row = answer(s, id, array[0], variable);
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("idRespostas", s.nextId("evalAnswers", "idRespostas"));
                    row.addProperty("fk_idAvaliacaoFisica", e.get("idAvaliacaoFisica").getAsInt());
                    row.addProperty("kind", array[0]);
                    row.addProperty("fk_idVariaveis", Integer.parseInt(variable));
                    s.table("evalAnswers").add(row);
                }
                row.add("resposta", a.get("resposta"));
                kept.add(row);
            }
        }
        for (JsonObject row : s.where("evalAnswers", "fk_idAvaliacaoFisica", id))
            if (!kept.contains(row)) s.table("evalAnswers").remove(row);
    }
}
