/*
 * Adapts a BI catalog client to the FusionBackend lifecycle. open() runs the bootstrap check once
 * and turns an unusable result into a SQLState-classified exception. query() opens lazily, sends
 * chunk-hinted SQL through a ChunkedCursor, and otherwise runs one statement through runOne. Each
 * statement runs one fixed report, and the response either names a report file, streamed by
 * ReportDataStream in chunkSize pieces, or carries inline Base64 reportBytes decoded in memory;
 * both paths end in a RowsetCursor limited by metadataRows. The open and closed flags are the only
 * mutable state, and once close() has run, open() and query() always throw.
 */
package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Base64s;
import com.seldetra.core.util.Strings;
import com.seldetra.core.xml.XmlScan;
import com.seldetra.fusion.FusionBackend;
import com.seldetra.fusion.RowCursor;
import com.seldetra.fusion.chunk.ChunkHint;
import com.seldetra.fusion.chunk.ChunkedCursor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link FusionBackend} backed by Oracle BI Publisher.
 *
 * <p>A statement is run through the fixed report
 * {@code /Custom/FenveNex/Data Query.xdo} with {@code xml} output. When the
 * response names a report file, its data is streamed in chunks of
 * {@code fdbc.chunk.bytes} bytes (see {@link ReportDataStream}); otherwise the
 * inline {@code reportBytes} are decoded.</p>
 */
public class BipBackend implements FusionBackend {

    private static final Logger LOG = FdbcLog.of(BipBackend.class);

    /**
     * SQLState values given to the exceptions built by report, failed and runOne; 28000 marks
     * rejected credentials and 42501 a missing privilege in both the bootstrap and the query
     * paths.
     */
    static final String SQLSTATE_AUTH = "28000";
    static final String SQLSTATE_PRIVILEGE = "42501";
    /**
     * 08001 is used when bootstrap refuses the connection, while 08006 below is used only when the
     * client call throws IOException.
     */
    static final String SQLSTATE_NO_CONNECT = "08001";
    /** Connection failed. */
    static final String SQLSTATE_CONN_FAILED = "08006";
    /**
     * Fallback state for any fault kind that failed does not match by name, so every other fault
     * surfaces as 42000.
     */
    static final String SQLSTATE_SYNTAX = "42000";

    /**
     * Shared by runOne, which calls runQuery, and by each ReportDataStream, which reads report
     * files through it.
     */
    private final BiCatalogClient client;
    private final BootstrapService bootstrap;
    /**
     * Bytes requested per streamed read; the default 15728640 is 15 × 1024 × 1024, used when the
     * property is missing, non-positive or unreadable.
     */
    private final long chunkSize;
    /**
     * Handed to every RowsetCursor, whichever path produced the bytes.
     */
    private final int metadataRows;

    /**
     * open turns true only after a usable bootstrap result, and closed is terminal: close() sets
     * it and nothing clears it, so isOpen stays false afterwards.
     */
    private boolean open;
    private boolean closed;

    public BipBackend(BiCatalogClient client) {
        this(client, new BootstrapService(client,
                "UEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAX2RhdGFtb2RlbC54ZG29V21v2zYQ/p5fwemLkyK1HLfrOsfOoMhMY8xvleSkRVEQskTbQilRpajEHvLjd6QsSwnsNsXaEUEgnu65F97x9Lj71zpm6I6KLOIJ6qHGWbPVQDQJeBglSyXI5eLl28ZfF0fd0Jf+iIeUIcAkWc9YSZl2TFPvmlz4AaPNgMcmX6dKmBql4Z7RbraMAtZZh/FzoFvlLNwp38Nq3r8C9aXZbrXOzA+joRusaOwbKKQLP2eyDyG6PBcBdeiiZ0y0YXQ5QBgbF0cIIZ3EVPCUChnRTMuUOC1EG5T4Me0ZURKwPKQk9QXsJWQBufgsh1cLn2XUML+HTHLGCGY0pon8Uazg9xmV0l8+F0jXBRAgGVlwQRifPxeLP9jDWR+T4WCMyRXGfWKN+8S2HGdgvcPEwd7MGZOriUOGk8vnGoXiqWBI4INWiclTUDmMWdKECl9SwnOZ5lLlEfvV2YHJw1ieyiiO/qHka07FhtA1DXIJjffsstHEnzNKVNzBKk++VMDDmOwrIzFPIgkHLmjKhSRlDuFev11zT/fpjnSprHpxKyjrs4b2S3z2XmVmILlJlesoThk1SohCQTQofNz+VpqyKPDVQfQvyZVrjwyUZNpQz5Aih9JkafkEqTv83vOXY+3WQPMoCUdwp6IblYmV2TyOIa7UlaJMq+ZfhfDbJ7tvedanPraHloOPzBc/fx2hF2hsjXBHu3S9q9uJ87dL3uExdgY2eT/DzkfSHyk1B98M3MFk3EFnzbYSTGfOdOIqqLeKMuQnPNnEPM9Qykx1fHPGgy+oaB6aIbmiCEp+F4U0RLqxABIiQWUukgwpi9XyUZCLjAsEbauRgmZweAguchM0lXI3vaiH5XbU7gY7pQk4O7yzZ82864lTc9DHru0Mph4gFe5luVD1+GSzV3BwKaMw/Et3MF7hr91qv94eMxdfsiqawXjgDawhsh1slSFt8/slJW+ib67JLZTfvR5M0XjiDWz8bW1YzWcY/eFVN6o7DLpnCR+QbdswNRgQzDQqIp8hX1DdKBlnus+K0cIXT067ZrRu8xT5WcaDSNtU9/5Ue2F8CTcejLMlF5FcxdoNYCQNlOZ8sy/9gKcbES1XsjAS+zDiuERzivKMhqfqfQRg6OwwyqSI5rmyhe7BAQzr754pXadwGzJ0DxFJmiDINI4yzTgWgse7hPdhf3mhni67PAt0bJ+gduvsz5cqeviM77kG/0ukP3+Zem57H6cYuR9d+MZf2TPHhXEzcGE8XaFid6611iEn29Gm1yNAoSL8++eoFCO0WDeWY19bTvv4FTC51sn50SV+Nxhr1epp93Wp0J0eyiUjIGgCt5BEcnLni2Dli/axeqGZK23OgXe8eU1CqnbHM29IHOu2aVuuR7yJej7uwNXTX8KTk5PznaPJFI/r6QDtqZyfV0EBacJ6FKPba0BMvGsYPwj+fyvwhouH2PZQo9F4eHDfD+1JHz88wA5hxwF+pfanu7cgG9XfjrDrAiFDV85khPoza9j4obCr0Mf9WiKdWnkhxMrGuVZRyp8/12mG+lDumIq5pSo1drNjMt2CxiHBuSwoheIGpO8aKE8iiAzYRiF/zCW6CZRsCGNmL/8piVRhvNjQO7icHtzZJfD0rQKjazUHy23F4ysyV4q2fsp+MPQ09TTNgl8fHTXvEmDiQMqnzA80oe8ZZ4+4V5SoTJk/p6xmqCKO5s7ZQfdVHf5zADVTB0Oo7bfl0nxVVW97ZHOwIMGxuXsdhZpKVkdYyS7GXbO2Kzw8hXTh45Eyf7PDwzPUMasnUoj2U19GF5B4+4+36Rp4MAfm+ur1G3g2DxrYdVwBbVXA3+u4rvkkku5S8DwdRvA7YMfcy9iLNte/gy+O/gVQSwcISybVyXYFAAA/DwAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAKAAAAc2FtcGxlLnhtbO2dW3PaSBbH3/0p2Kc8zCL36Zu6VYxnJCEcsjH2As7tRYVtYlOLoQqwJzuffltgCG3aRjgjsvIcFxWj5kj+9+3wSx/1Ue23b7fDyn1/Mh2MR5VfK2/AI28q/dHl+Gowus4K7mZfq+rNb0cHtX9Uq8f9UX/Sm/WvKhf/rZxOepfDfiVqVs7uLoaD6U1/UqnWe7Nef3Q9GPX/Wbky72/HV/1hkMZ309n4No0mg6vr/jQNr24Ho7Q7Hg+naXZGepKZTdNPn9520uOklbSbcfrv86T9Oa2fpN+ubivVqlHQPv3YSbrmTfdtMv/06JJ+mH752CLNeHz9ZfTu/qIT/fHl07uvnz9+m35i0fCCRdMvH/Rt7XB1SnYVc4mzpN05baXN+hEjix8qBZif2uH3jw5qSaORxN3mhyTtdMN2N62H3eSIEkqqRFSp6hISzF+eucAv83e1Q+c565dKWvVFIfeBVs2LwZYLrc44qEXnnWYr6Zh2ap+en2UqjeTNwoNafsGWzPDs7H0zDlvdtHV+EiXtw6ys2203o/NuksbG6Pi0/dkqBeuIWkfMOuLWkbCOpHXkW0fKOtL2Xyf2oa0GbDlg6wFbENiKwJYEtiawRYGtitqq6KM2slVRWxW1VVFbFbVVUVsVtVVRWxWbq3ofdrrp+VnW4ZvjQwVEB0J7grLl+Niwty5RT6PPR73J6G74dezd9kdX4z97v98Mrm+ms0m/PxvMvMvxrXWR+Rm2jPenx83WUSjq9TimplvqUWxaJSGCMS0JAxJGkaC2lMU5B7W4neSXsWb8cGbTzPUnW8G4hWUr2MYHtdPonZmd6QfjLbLSxWw5MhrdH6xczsMxWzmalcHHMJvr5vJhetY+7ZqLHLVqh45Sc6128yQ07jE5CZvvN72YMBd/bPH9pLO3p63EFGVjIfu02TpOw3q9nTmQRenSstWsO0ocjoHZ45s9cgL2+Gb2+Gb2+Gb2+Gb2+Gb2+Gb2+Ob2rOO2Km6r4o98k62K26q4rYrbqritituqhK3qof3AVUhdhcxVyF2FwlUoXYW+q1C5CrVTvLtKzjqBs1LgrBU4qwXOeoGzYuCsGTirBs66PXLd8/kOR8axDGuHj0sf21GnHd2wY047tmHHnXZ8w0447cSGnXTayQ0732nnb9gpp53asNNOO73ZzsTd0GTT8oku2ewTcHcKbPYKuLsFNvsF3B0Dmz0D7q6BrG8OFyz6FJFyxYjwaV4iBVIyIn1aMBIpEulyfFAaAA8APEbFDkTa7t3cDb3OzWRw35vOeve939+uw2Ccm0ljGSZxFMVmNsZhpNaZVHEltzJpHiHbqPR7S0BAzUyh/m5UCnmpVBRDpQtPhlSKVIpUilSKVFpyKgUmcq+TAlSJKBWVPikYqRSpdDk+QAQUAhCe9PkOVHo/uJyNJ4Oed3E3G/YnL10nfWDSRPCXMel2GVuJdNUKpu7MzBJVEJH6hRGp8WIciRSJFIkUiRSJtMREKkATKv18RGq+t6AKvDxE+pxgJFIk0uX4ABkAC5j2iNp/5D6SoClnPjMwqrUU60RKiW4UHrlfbwUScOWZooKIFEgxSDp3Yz5BJEUkRSRFJEUkLTOSUqm4zBm6X3x3lWiR9DnBiKSIpMvxASLgJKDM0+SnIKlqaCKjyEAp0fU5kqoFkhIl4j0h6bwVmAooeEzueDNpfiSlBSHp3I1h3B6RFJEUkRSRtMxImt2DpZna4W5SRsqDpM8JRiRFJF2Oj2yJNNvc43FKd0DSzt20N/L+NenP/vyBmL0WhIc8VEQRto6jWkXhVhx9XkKOO0gfau8HRJrZIQpCUVncHaSaA5IokiiSKJIokmiJSVRQTSnJH6+nVbINIP+PSPQ5wUiiSKLL8QEZiBkc8wTRP7KvKX+AHuIolOZLXGvWWA/QE9LYjp+Ov7t1+XNVTxEQZeaBLGr5syDonDsqwIg8QidCJ0InQmepoZMxwhVCJ0Ln3xo6dcCpeXmaqv1AZ3ZXqAy5/6K7Ql8OnaaekC3zFrfQCaog6MwclUboROhE6EToROgsM3RSyRX4eWLuoAXJ7hcrDXRuEYzQidC5nk3Tz8YHJbvslf+LcorKCCLtx3UVqkj60TqDynoj2WtOURkwM0u4LgpJi8opmnkxjUSKRIpEikSKRFpiIhVEKeHvkr0JaEmIdItgJFIk0uX4AJ6NDxAeY7ssg1737ma9W++iN7176aYklvj1RsPXAH5ssGqdRhtMRltp9HkJObI2rdeekB33yOfObq8LWhudey/M2oQkiiSKJIokWmoSpZoSxjEgjyT6NyTRVaBaBsKwmPZ87u8xIK/jaM8BeRlw88oC8kXlrgde3F2ghPkInQidCJ0InQidJYZOrkALTnZ5pFK5lj+fFIzQidC5HB9Z5no/AO4xsgt0/vjyZ7YJXlFJoFGPid9orG+CN9OEFL38uaq9WNwbWlQgviASXXgvhiSKJIokiiSKJFpiEp2HsnjO/UgYiEcSfW0kughFs0DoQBCPiV0yhL6WQPy89px6BHZcFM0diC9qk1LmvQRuUkISRRJFEkUSLTWJUql8slOuelkeEn1OMJIokuhqfNCAq4AKj0nYZZPSqDe68v5j/vmBNPWJ8uN6ohqKKFhfEqWR1tv3Jz2nIE+G+kXdeSCKTAsKrLgM9T7BDPUIogiiCKIIouUGUU2pzpmhHu8IRRB9bSC6TF1E5xnqpdzbHaGCmf8AUq0VWV8H9RO/2BRN1C/22fFQ0MPjM0fFCCajR+hE6EToROgsM3RSKcB85+WNwz/kcikLdD4nGKEToXM9OZEKuPAI/wkpmkQ9BjBt54e+ahC1vgSqqKB7TdGkAiY9ArygeHxBD+pceDHco4REikSKRIpEWmYiFaAJk/mXQfHZ8Uikr4dIV09N51k8XvD1mPRenx2fhInQhApFBLEe1gli+z6lv+zZ8TzbNk9ZkdvmC8oaOndjPi6SIpIikiKSIpKWGkmppgA5s4ZiZB6R9LUh6SpXExge87Te0xM7f1quJkECkUEnKwo6RXGReQBMEIrQidCJ0InQWQbozH51EuPW/wdQSwcI7uIPIvUIAACOvgAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAfm1ldGFkYXRhLm1ldGGdkl1rwjAUhu/9FVlgV2N27mqMtCL9GGW0bm1FRKRk62EL5osmiv33a637uBgWvHtOeJPncE7I9CA42kNtmJIunozvMAL5riomP1y8KKLbB4yMpbKiXElwcQMGo6k3IgIsrail3gghAtLWDEzHp6rpua220Hjkau0Hs2K2fmP6MWBGc9qkVMBm4xGnC3yH95Tv4DeeF9Fynj3n5VOYhlnsl6+LMFuVQXK82Id7p/NHeq6BIMz9LH4p4nk6JL/YoWulobZNQvWQY3K5hNrPodev7yN/Z6wSLXSjVPXWtBi0a7tJVAX8dP7viMeHSpzprsfj0onz8xm+AFBLBwh5PFpt+AAAAFACAABQSwMEFAAICAgAHHAoWgAAAAAAAAAAAAAAAA0AAAB+c2VjdXJpdHkuc2Vj5ZNBT8JAEIXv/IrJmshFu3rT0EKUAiEG1AIxnsjSDrJxttvsbhH+vW0RVMCLN+P1vcnbN192/NZKESzRWKlTCKB+6V3UAdNYJzJ9KYXJuHt+VW81a77FODfSrZs1APAzTTJeg9GEqVAYsNv+Te4W2rBK60364b4WSpuRWA8/xmHjQVRYrAotc+eaEjQPaJS0ZamtUXqCSL9BJtwiYLydW6cVH427T9q8Wh4KJ2CgE6RKu4/uRtNeZ9iJ+u3p46QTPU/DgbdKVNGlXMTKZdFiLsgig2z3nA2YNiIm9GbSy/IZSbtA481zorZOXbHGWeP0ZHXdAMZ3nfnR0j7fMPqZV6JkKq0zwh1gO7QO6H0d+b8Qi0CbK9zj913dR7d1/wQ1gyLZ4jrmFx+gvF/8BVKff970O1BLBwiE4DCzMwEAAAoEAABQSwECFAAUAAgICAAccChaSybVyXYFAAA/DwAADgAAAAAAAAAAAAAAAAAAAAAAX2RhdGFtb2RlbC54ZG1QSwECFAAUAAgICAAccCha7uIPIvUIAACOvgAACgAAAAAAAAAAAAAAAACyBQAAc2FtcGxlLnhtbFBLAQIUABQACAgIABxwKFp5PFpt+AAAAFACAAAOAAAAAAAAAAAAAAAAAN8OAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIABxwKFqE4DCzMwEAAAoEAAANAAAAAAAAAAAAAAAAABMQAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA6wAAAIERAAAAAA==",
                "UEsDBBQACAgIALlzKFoAAAAAAAAAAAAAAAALAAAAX3JlcG9ydC54ZG+NVF1P4kAUfedXTPrikxT1ZYOgUcCNWUC2yLr7ZMbp1U6YmTuZDwF//d620LgbSUpS0p45536c29vB9VYr9g7OSzRsyE7Our0TBkZgLs1bCcTwevrt5PqqM3Bg0QVGAuOHSRGC7adp9dRFx4WCrkCd4taWoE1qYn/r84a8oV93c0H0t/S81ztLf8+mS1GA5smhhmFy3u0lLOeBzzAHNUyCi5Cw6OFW2gV3XEMg6gG3DvMowM0JHyav0pzSxY2QXI1QazREOYh+PdSsT9Aj9+s7hZsSFNEH1GPKPEITHKoK5FTfAtzKg6P4XHnYg0vNXcjg1YEv/j0puf8dXHUYY4OmKxYdRU9HVcZ0+Xj3hG7tq5uH7Mfy+ftkPsnuR88/V5Psz/N41t3mOkn3QcALJ20gs/YIeWDBhR0zVXu+wM2+A0++chVh79bXfDRKGmjFtGCm0qzvzRw2T9LkuGkj4zFgFk0bauXfGEXUYEIbQdlsVr2YZWGt+uV+Z0Th0GD0n8uqJ/W1xjqJToZdQzboNFfHigKTP8RgY7jxK6cakTR+Cu9wTFY3Hx0vZ9uILnrH6PWMIb/dTbbhxtpWncg3Kh0mmks1Rvo3GfjgpChz+lYRPH8HWtw7pJfcxhclfUHfijbO59LzFwUzvobankUpF0eyNrterystIY24NCRhPuxUOZUDZYqiMq1P+1/QoD7IGq4uKb22oTn0MofLQ/gA2ioewNPzIK2/bVedv1BLBwi4MW5ZKgIAABAFAABQSwMEFAAICAgAuXMoWgAAAAAAAAAAAAAAAAcAAAB4ZG8uY2ZnvZPfSsMwFMav7VMcct9mczdO2oKruxCsyJgPENvTLpgm5fRU27c3dW43Im4MhEDOgXzfL1/+xIWzla7hHanTziZiHs2imYChMbZLxI65vZXyq4scqcJgVLhGuqGVe6UUaQAAcUuuRWKNXXqoR7CqwUQM5VvYYdEThtqFjStRpEw9xvKwMD2Wkz6IK2fZ+0wTVKrRZkzEPVaqNwyZ18P8+kZAx6Px9tZRo4yAD9T1jo99Gk8MHluEVvEuEY/6lXClqPAGXh9usO6Nooi5EtLvYKL9wsx1QZBvz0b6E8sfss0piJfnLFzfPV2Uyuvniy0OfE62VQYLVy0vAi+W64HRllieQs4VkXb8HxfoUQb5MtSf4eT+uQbB1c8Rf3+TNPgEUEsHCNXaYdMgAQAAagMAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADgAAAH5tZXRhZGF0YS5tZXRhtZJNS8NAEIbv/RXrgiexsZ5ENikxm0iVptWkeCglrGbQpclu2N2U7r83H3701ECht2eYl3nm8JLpvizQDpTmUrh4Mr7BCMSHzLn4dPEqja7vMNKGiZwVUoCLLWiMpt6IlGBYzgzzRggREEZx0C3/TLbnZtqC9cjFOqB+6q/feXVPua4KZmNWwmbjEacN/IZ3rKjhP04bAXqpQdku2W97iXNgOWakYRK8zpbpbBEP2U52hEmSPS0esuXzYxb78/DsIhpG5xVVSlagjJ2zasgxOV3CzNfQ9cvbKKi1kWUDSRq9SbXVDbbFuOqKMd7n8sgHPXbdJM5fZ78BUEsHCCndvfL5AAAA9wIAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADQAAAH5zZWN1cml0eS5zZWPdk0tPwzAQhO/9FSsjkQvEcAM1aQWNinpBPFpxdpMNsbDjyI+S/HvilrSQlAsnxHVmNTv6VhtNaylgg9pwVUIMwWV4EQCWqcp4+eqF1XJ+fhVMJ6PIYOo0t81kBABRpQRPG9BKYMkkxuR2ceNsoTTZanerRdLXEm4qwZr7z3HYefDUWmQb6nNzJTLUD6glN75UZ3iPCaHeoWK2iAmdOWOVpM/L+YvSb4YmzDJ4dKibsM5Uu9HXNXzT7sqZMEig2oeamCjNUoHhmoeVWwtuCtRh7oSYqdK2Zc/Gpyf19RgI3TejR6tFdEfiZyqZ5CU3VjM7gDO0Boy+jvx3VG2gcRJ7lL6rfUCd+4fYaGRZB+WY3x7Tfxz+AlxED1/4AVBLBwiV6n2EHAEAALwDAABQSwECFAAUAAgICAC5cyhauDFuWSoCAAAQBQAACwAAAAAAAAAAAAAAAAAAAAAAX3JlcG9ydC54ZG9QSwECFAAUAAgICAC5cyha1dph0yABAABqAwAABwAAAAAAAAAAAAAAAABjAgAAeGRvLmNmZ1BLAQIUABQACAgIALlzKFop3b3y+QAAAPcCAAAOAAAAAAAAAAAAAAAAALgDAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIALlzKFqV6n2EHAEAALwDAAANAAAAAAAAAAAAAAAAAO0EAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA5QAAAEQGAAAAAA=="
        ));
    }

    /**
     * Lets a BootstrapService be supplied directly; both properties are read once here, so later
     * System.setProperty calls do not change this instance.
     */
    BipBackend(BiCatalogClient client, BootstrapService bootstrap) {
        this.client = client;
        this.bootstrap = bootstrap;
        // Example: -Dfdbc.chunk.bytes=1048576 gives 1 MiB chunks, while "0", "-5" or "abc" all
        // yield 15728640.
        this.chunkSize = longProperty("fdbc.chunk.bytes", 15728640L);
        // The long is narrowed to int; an unset property gives 100.
        this.metadataRows = (int) longProperty("fdbc.metadata.rows", 100L);
    }

    // ---- lifecycle ----

    @Override
    public void open() throws SQLException {
        // Checked before the open flag, so a closed backend cannot be bootstrapped again.
        if (closed) {
            throw FdbcError.CONNECTION_CLOSED.sql();
        }
        // A second call returns without running bootstrap again.
        if (open) {
            return;
        }
        // When the result is unusable, open stays false and the exception from report is thrown,
        // so the next query calls open() and retries bootstrap.
        BootstrapResult result = bootstrap.ensureUsable();
        if (!result.isUsable()) {
            throw report(result);
        }
        LOG.log(Level.FINE, "session ready: {0}", result.status());
        open = true;
    }

    // ---- queries ----

    @Override
    public RowCursor query(String sql) throws SQLException {
        // The order is closed check, lazy open, then the empty-SQL check, so an empty statement on
        // an unopened backend still runs bootstrap first.
        if (closed) {
            throw FdbcError.CONNECTION_CLOSED.sql();
        }
        if (!open) {
            open();
        }
        if (Strings.isEmpty(sql)) {
            throw FdbcError.NO_QUERY.sql();
        }

        // A null from parse means no hint; with a hint, ChunkedCursor receives runOne as a
        // callback, so each chunk statement gets the same report call and error mapping.
        ChunkHint hint = ChunkHint.parse(sql);
        if (hint != null) {
            return new ChunkedCursor(hint, this::runOne);
        }
        return runOne(sql);
    }

    /**
     * Runs one SQL statement against the report and returns a cursor over its
     * rows.
     */
    RowCursor runOne(String sql) throws SQLException {
        BiResponse response;
        try {
            // Only the SQL varies: the report path and the xml output format are fixed for every
            // statement.
            response = client.runQuery("/Custom/FenveNex/Data Query.xdo",
                    sql, "xml");
        } catch (IOException e) {
            // A transport failure becomes a non-transient connection error with state 08006; the
            // message embeds the exception's text and the exception is kept as the cause.
            throw new SQLNonTransientConnectionException(
                    FdbcError.BIP_UNREACHABLE.with(String.valueOf(e)).message(),
                    SQLSTATE_CONN_FAILED, e);
        }
        // Faults are classified by failed using the action text "run the query".
        if (!response.isSuccess()) {
            throw failed("run the query", response.fault());
        }
        return cursorFor(response);
    }

    @Override
    public boolean isOpen() {
        // True only between a successful open() and close().
        return open && !closed;
    }

    @Override
    public void close() {
        // Only the flags change; this method makes no call on the client, and repeated calls leave
        // the same state.
        closed = true;
        open = false;
    }

    // ---- helpers ----

    private RowCursor cursorFor(BiResponse response) throws SQLException {
        // A reportFileID takes precedence over any inline bytes; when Strings.isValid rejects it,
        // the inline path is used.
        String fileId = XmlScan.text(response.body(), "reportFileID");
        if (Strings.isValid(fileId)) {
            LOG.log(Level.FINE, "streaming report {0} in {1} byte chunks",
                    new Object[]{fileId, chunkSize});
            // The stream pulls the report file through the client in chunkSize pieces as the
            // cursor consumes rows.
            ReportDataStream stream = new ReportDataStream(client, fileId, chunkSize);
            return new RowsetCursor(stream, metadataRows);
        }

        String encoded = XmlScan.text(response.body(), "reportBytes");
        // Missing or empty reportBytes give a zero-length array without decoding; only non-empty
        // text is passed to the MIME decoder.
        byte[] bytes = Strings.isEmpty(encoded)
                ? new byte[0]
                : Base64s.decodeMimeBytes(encoded);
        // A null result from the decoder is taken to mean the text could not be decoded, and it
        // fails the query.
        if (bytes == null) {
            throw FdbcError.OUTPUT_NOT_BASE64.sql();
        }
        // Zero bytes is not an error: an empty-input RowsetCursor is still returned, and only a
        // FINE log records the case.
        if (bytes.length == 0) {
            LOG.fine("report returned neither a file id nor any inline data; empty result");
        }
        return new RowsetCursor(new ByteArrayInputStream(bytes), metadataRows);
    }

    /**
     * Builds the connect-time exception: the detail falls back to a fixed sentence when the result
     * has no message. Credential blocks map to 28000, privilege blocks to 42501, and every other
     * status to a non-transient 08001.
     */
    private SQLException report(BootstrapResult result) {
        String detail = Strings.orElse(result.message(),
                "Fusion DB Connect could not prepare this connection.");
        // The status and failed operation go to the log, but only the detail text goes into the
        // thrown exception.
        LOG.log(Level.WARNING, "connect refused: {0} at [{1}]",
                new Object[]{result.status(), result.failedOperation()});
        LOG.warning(detail);
        // Without a display the reason is also printed to stderr.
        if (headless()) {
            System.err.println(detail);
        }
        switch (result.status()) {
            case BLOCKED_BY_CREDENTIALS:
                return new SQLInvalidAuthorizationSpecException(detail, SQLSTATE_AUTH);
            case BLOCKED_BY_PRIVILEGE:
                return new SQLException(detail, SQLSTATE_PRIVILEGE);
            default:
                return new SQLNonTransientConnectionException(detail, SQLSTATE_NO_CONNECT);
        }
    }

    /**
     * Maps a response fault to an exception, using the fault's user message built around the
     * action text. Authentication maps to 28000 and privilege to 42501, and anything unmatched
     * gets 42000.
     */
    private SQLException failed(String action, BiFault fault) {
        String message = fault.userMessage(action);
        switch (fault.kind()) {
            case AUTHENTICATION:
                return new SQLInvalidAuthorizationSpecException(message, SQLSTATE_AUTH);
            case PRIVILEGE:
                return new SQLException(message, SQLSTATE_PRIVILEGE);
            case NOT_FOUND:
            // Both kinds share the REPORT_GONE error, built from the raw faultString rather than
            // the user message.
            case RUN_DENIED_OR_MISSING:
                return FdbcError.REPORT_GONE.said(fault.faultString()).sql();
            default:
                return new SQLException(message, SQLSTATE_SYNTAX);
        }
    }

    private static boolean headless() {
        // parseBoolean accepts only "true" in any letter case; any other value counts as not
        // headless.
        return Boolean.parseBoolean(System.getProperty("java.awt.headless", "false"));
    }

    /**
     * Reads a positive long system property, falling back on a missing, empty, non-positive or
     * unparseable value; for example " 2048 " gives 2048, "-1" gives the fallback, and "1e6"
     * throws inside and gives the fallback.
     */
    private static long longProperty(String name, long fallback) {
        try {
            String value = System.getProperty(name);
            if (Strings.isEmpty(value)) {
                return fallback;
            }
            // Surrounding whitespace is trimmed first, so padded values still parse.
            long parsed = Long.parseLong(value.trim());
            return parsed > 0 ? parsed : fallback;
        } catch (NumberFormatException e) {
            // Only the property name is logged, at FINE, so a bad value fails quietly into the
            // default.
            LOG.log(Level.FINE, "ignoring unreadable {0}", name);
            return fallback;
        }
    }

}
