/*
 * Exercise record that extends SubPlanoTreino with ten string fields describing a scheduled
 * session, such as weekday, hour, duration, place and total capacity. All of them are set once in
 * the constructor and have only getters, so this class adds no mutable state of its own. clone
 * builds a new instance by feeding every getter back into the constructor.
 */
package com.syrevan.PointFit.library;

public class AulasGrupo extends SubPlanoTreino
{
    private String diaSemana;
    private String hora;
    private String duracao;
    private String gastoCalorico;
    private String localAtividade;
    private String nickname;
    private String numFuncionario;
    private String descricao_breve;
    private String code;
    private String lotacaoTotal;

    /**
     * Seventeen arguments mix base and own fields. plano, nome, sequencia, figura, especificacao,
     * idExercicio and observacoes go to the superclass. Every argument except plano is a String,
     * so swapped arguments still compile and silently land in the wrong field.
     */
    public AulasGrupo(char plano, String nome, String sequencia, String diaSemana, String hora, String duracao,
                     String gastoCalorico, String localAtividade, String nickname, String numFuncionario, String figura,
                     String descricao_breve, String code, String lotacaoTotal, String especificacao, String idExercicio, String observacoes)
    {
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.diaSemana = diaSemana;
        this.hora = hora;
        this.duracao = duracao;
        this.gastoCalorico = gastoCalorico;
        this.localAtividade = localAtividade;
        this.nickname = nickname;
        this.numFuncionario = numFuncionario;
        this.descricao_breve = descricao_breve;
        this.code = code;
        this.lotacaoTotal = lotacaoTotal;
    }

    /**
     * The getter is spelled with a lower-case d, and clone calls it by that name.
     */
    public String getdiaSemana()
    {
        return this.diaSemana;
    }

    public String getNumFuncionario() {
        return this.numFuncionario;
    }

    public String getHora()
    {
        return this.hora;
    }

    public String getDuracao()
    {
        return this.duracao;
    }

    public String getGastoCalorico()
    {
        return this.gastoCalorico;
    }

    public String getLocalAtividade()
    {
        return this.localAtividade;
    }

    public String getNickname()
    {
        return this.nickname;
    }

    public String getDescricaoBreve() {
        return this.descricao_breve;
    }

    public String getCode()
    {
        return this.code;
    }

    public String getLotacaoTotal() {
        return this.lotacaoTotal;
    }

    @Override
    public AulasGrupo clone()
    {
        // The order must match the constructor exactly. figura sits between getNumFuncionario and
        // getDescricaoBreve, not next to the other superclass values.
        return new AulasGrupo(super.getPlano(), super.getNome(), super.getSequencia(), getdiaSemana(), getHora(), getDuracao(),
                getGastoCalorico(), getLocalAtividade(), getNickname(), getNumFuncionario(), super.getFigura(),
                getDescricaoBreve(), getCode(), getLotacaoTotal(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes());
    }
}
