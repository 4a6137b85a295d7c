// Stand-in of the app's backend: apiUsers.php, the employees' sign-in, registration and password recovery.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class UsersApi {
    private static final List<String> PRIVATE = List.of("username", "password", "codRegisto", "gyms", "newInquiry");

    static void register(Backend b) {
        Store s = b.store;
        b.open("apiUsers.php", "loginUserEmployee", r -> {
            JsonObject employee = signedIn(s, r);
            if (employee == null) return Map.of("loginUserEmployee", new JsonArray(), "getModulesOfGym", new JsonArray());
            JsonArray rows = new JsonArray();
            rows.add(employeeData(employee));
            // newInquiry: the gym works with inquiry types in place of the anamnesis form
            return Map.of("token", b.issueToken(employee.get("numFuncionario").getAsString()), "canUpdateClubPreDefinedPlans", true,
                    "newInquiry", employee.has("newInquiry") ? employee.get("newInquiry").getAsInt() : 0,
                    "loginUserEmployee", rows, "getModulesOfGym", s.table("modules"), "versaoMinima", s.db.get("versaoMinima").getAsString());
        });
        b.open("apiUsers.php", "generateTokenByEmployee", r -> {
            JsonObject employee = signedIn(s, r);
            if (employee == null) return Map.of("successGenerateTokenByEmployee", "0");
            return Map.of("successGenerateTokenByEmployee", "1", "token", b.issueToken(employee.get("numFuncionario").getAsString()));
        });
        b.on("apiUsers.php", "getAllGymsOfEmployees", r -> {
            List<JsonObject> gyms = new ArrayList<>();
            for (JsonElement id : s.find("employees", "numFuncionario", r.p("numFuncionario")).getAsJsonArray("gyms"))
                gyms.add(s.find("gyms", "idGinasio", id.getAsString()));
            return Map.of("getAllGymsOfEmployees", gyms);
        });
        b.open("apiUsers.php", "createEmployeeAccount", r -> {
            JsonObject employee = null;
            for (JsonObject row : s.where("employees", row -> row.has("codRegisto") && row.get("codRegisto").getAsString().equalsIgnoreCase(r.p("codRegisto"))))
                employee = row;
            if (employee == null)
                return Map.of("successCreateEmployeeAccount", "0", "title", "Código inválido", "message", "Não existe nenhum funcionário com este código de registo.");
            if (s.find("employees", "username", r.p("username")) != null)
                return Map.of("successCreateEmployeeAccount", "0", "title", "Utilizador existente", "message", "Este nome de utilizador já está a ser usado.");
            employee.addProperty("username", r.p("username"));
            employee.addProperty("password", r.p("password"));
            employee.remove("codRegisto");
            return Map.of("successCreateEmployeeAccount", "1", "title", "Conta criada", "message", "A tua conta foi criada. Bem-vindo, " + employee.get("nickname").getAsString() + "!");
        });
        b.open("apiUsers.php", "generateTokenToRecoverPassword", r -> {
            JsonObject employee = s.find("employees", "username", r.p("username"));
            if (employee == null)
                return Map.of("successGenerateTokenToRecoverPassword", "0", "title", "Utilizador desconhecido", "message", "Não existe nenhuma conta com este utilizador.");
            String[] email = employee.get("email").getAsString().split("@");
            String masked = email[0].charAt(0) + "*".repeat(Math.max(0, email[0].length() - 2)) + email[0].charAt(email[0].length() - 1) + "@" + email[1];
            return Map.of("successGenerateTokenToRecoverPassword", "1", "numFuncionario", employee.get("numFuncionario").getAsString(),
                    "username", r.p("username"), "email", masked);
        });
        b.open("apiUsers.php", "generateTokenToRecoverPasswordWithEmail", r -> {
            JsonObject employee = s.find("employees", "numFuncionario", r.p("numFuncionario"));
            if (employee == null || !r.p("username").equals(employee.get("username").getAsString())
                    || !employee.get("email").getAsString().equalsIgnoreCase(r.p("email")))
                return Map.of("successGenerateTokenToRecoverPasswordWithEmail", "0", "title", "E-mail errado", "message", "O e-mail não corresponde ao desta conta.");
            JsonObject reset = new JsonObject();
            reset.addProperty("numFuncionario", r.p("numFuncionario"));
            reset.addProperty("token", UUID.randomUUID().toString());
            s.table("passwordResets").add(reset);
            return Map.of("successGenerateTokenToRecoverPasswordWithEmail", "1", "title", "E-mail enviado",
                    "message", "Enviámos para " + r.p("email") + " as instruções para definires uma nova palavra-passe.");
        });
    }

    private static JsonObject signedIn(Store s, Backend.Req r) {
        JsonObject employee = s.find("employees", "username", r.p("username"));
        return employee != null && employee.get("password").getAsString().equals(r.p("password")) ? employee : null;
    }

    /** The employee as the login answers it, without the login data. */
    static JsonObject employeeData(JsonObject employee) {
        JsonObject data = employee.deepCopy();
        PRIVATE.forEach(data::remove);
        return data;
    }
}
