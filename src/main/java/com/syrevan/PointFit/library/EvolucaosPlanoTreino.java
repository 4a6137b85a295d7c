/*
 * Plain data holder for one training-plan evolution measure: its id, description, abbreviation,
 * answer type and validation regex. It can optionally carry the training group, chart index and
 * icon it is linked to.
 */
package com.syrevan.PointFit.library;

public class EvolucaosPlanoTreino  {

    public Integer idEvolucoesTreino;
    public String descricaoEvolucao;
    public String resposta;
    public String abreviatura;
    public String tipoResposta;
    public String regex;
    public String descricaoGrupoTreino;
    public String chartIndex;
    public String iconName;
    public Integer idRelacaoEvolucaoGruposTreino;
    public Integer idGruposPlanoTreino;


    /**
     * Fills the group link, chart index and icon fields but leaves resposta null.
     */
    public EvolucaosPlanoTreino(Integer idRelacaoEvolucaoGruposTreino, Integer idGruposPlanoTreino, String descricaoGrupoTreino, String chartIndex, Integer idEvolucoesTreino, String descricaoEvolucao, String iconName, String abreviatura, String tipoResposta, String regex) {
        this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.descricaoGrupoTreino = descricaoGrupoTreino;
        this.chartIndex = chartIndex;
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.iconName = iconName;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
    }

    /**
     * Leaves the group, chart and icon fields null and starts resposta as an empty string rather
     * than null.
     */
    public EvolucaosPlanoTreino(Integer idEvolucoesTreino, String descricaoEvolucao, String abreviatura, String tipoResposta, String regex) {
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
        this.resposta = "";
    }
}
